/*
 * Waits for the first future in a non-empty set to finish, in any way, and returns that future.
 * The first get starts a message-loop thread and one blocking FutureExecutor per future. Whichever
 * message reaches the loop first, success, failure or cancellation, is recorded along with its
 * future, and the loop quits. get joins the loop and returns the recorded future; it throws
 * CancellationException only when a cancel of this wrapper was the first message.
 */
package com.torvetia.odm.companion.util.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Wrapper around {@link Future} sequence that allows to await any of them */
final class AnyFuture<T> implements Future<Future<? extends T>> {
    private static final int MSG_FUTURE_REPAID = 1;
    private static final int MSG_FUTURE_CANCELLED = 2;
    private static final int MSG_FUTURE_FAILED = 3;
    private static final int MSG_ALL_CANCELLED = 4;

    private FutureHandlerThread<T> handlerThread;
    private final Future<? extends T>[] futures;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * Creates a new instance of {@code AnyFuture}
     *
     * @param futures the sequence to await for
     */
    @SafeVarargs
    public AnyFuture(@NonNull Future<? extends T>... futures) {
        // An empty set has no first outcome to report, so get could never complete; it is rejected
        // here.
        if (futures.length == 0) throw new IllegalArgumentException("Collection of arguments cannot be empty");
        this.futures = futures.clone();
    }

    @Override
    public boolean cancel(boolean ignored) {
        // Evaluated before the flag is set, because isDone reports true once cancelled; the
        // wrapped futures are left running.
        boolean notDone = !isDone();
        if (!isCancelled.getAndSet(true)) {
            synchronized (this) {
                if (handlerThread != null) handlerThread.sendEmptyMessage(MSG_ALL_CANCELLED);
            }
            return notDone;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled.get();
    }

    @Override
    public boolean isDone() {
        if (isCancelled.get()) return true;
        // Done as soon as any single future is done, which matches the moment get can return.
        for (Future<? extends T> future : futures) if (future.isDone()) return true;
        return false;
    }

    @Override
    public Future<? extends T> get() throws InterruptedException {
        if (isCancelled.get()) throw new CancellationException();
        FutureHandlerThread<T> handlerThread = startHandlerThreadIf();
        handlerThread.join();
        // result holds the code of the first message. Any code other than MSG_ALL_CANCELLED
        // returns that future, which may itself have failed or been cancelled, so the caller must
        // call get on it to learn which.
        if (handlerThread.getResult() == MSG_ALL_CANCELLED) throw new CancellationException();
        return handlerThread.getFuture();
    }

    @Override
    public Future<T> get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
        if (isCancelled.get()) throw new CancellationException();
        FutureHandlerThread<T> handlerThread = startHandlerThreadIf();
        // join(0) would wait without limit, so the wait is at least 1 ms.
        handlerThread.join(Math.max(1, unit.toMillis(timeout)));
        // The loop survives a timeout; a later get reuses it rather than starting new executors.
        if (handlerThread.isAlive()) throw new TimeoutException();  // still running after the timeout
        if (handlerThread.getResult() == MSG_ALL_CANCELLED) throw new CancellationException();
        return handlerThread.getFuture();
    }

    /** starts custom message loop; returns the message loop as future result */
    @NonNull
    private FutureHandlerThread<T> startHandlerThreadIf() {
        FutureHandlerThread<T> handlerThread;
        synchronized (this) {
            if (this.handlerThread != null) return this.handlerThread;
            // Later callers return early above, so each future gets exactly one executor.
            handlerThread = FutureHandlerThread.startNew();
            this.handlerThread = handlerThread;
            // A cancel that ran before the thread existed could not post its message
            if (isCancelled.get()) handlerThread.sendEmptyMessage(MSG_ALL_CANCELLED);
        }
        ExecutorService execService = Executors.newFixedThreadPool(futures.length);
        for (Future<? extends T> future : futures) execService.submit(new FutureExecutor<>(future, handlerThread));
        execService.shutdown();
        return handlerThread;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AnyFuture)) return false;
        AnyFuture other = (AnyFuture) obj;
        return new HashSet<>(Arrays.asList(other.futures)).equals(new HashSet<>(Arrays.asList(futures)))
                && isCancelled.get() == other.isCancelled.get();
    }

    @Override
    public int hashCode() {
        return new HashSet<>(Arrays.asList(futures)).hashCode() ^ Boolean.valueOf(isCancelled.get()).hashCode() * 7;
    }

    /** result of {@code Future} awaiting operation */
    private static final class FutureHandlerThread<T> extends HandlerThread {
        /** starts the thread at creation time */
        public static <T> FutureHandlerThread<T> startNew() {
            return new FutureHandlerThread<>();
        }

        private final FutureHandler<T> handler;
        /**
         * Starts at 0, which is not a message code; it and resultFuture are read only after join,
         * which makes them visible.
         */
        private volatile int result;
        private Future<T> resultFuture;

        private FutureHandlerThread() {
            super(AnyFuture.class.getName());
            // start must come before the handler, because getLooper waits for the running thread's
            // looper.
            start();
            handler = new FutureHandler<>(this);
        }

        public void setResult(int result, Future<T> resultFuture) {
            this.result = result;
            this.resultFuture = resultFuture;
            quit();
        }

        public int getResult() {
            return result;
        }

        public Future<T> getFuture() {
            return resultFuture;
        }

        public void sendMessage(@NonNull Message message) {
            if (isAlive()) handler.sendMessage(message);
        }

        public void sendEmptyMessage(int what) {
            if (isAlive()) handler.sendEmptyMessage(what);
        }
    }

    /** takes the first reported outcome as the result */
    private static final class FutureHandler<T> extends Handler {
        private final FutureHandlerThread<T> handlerThread;

        /**
         * Creates a new instance of {@code FutureHandler}
         *
         * @param handlerThread the thread underneath loop that sends results to
         */
        public FutureHandler(@NonNull FutureHandlerThread<T> handlerThread) {
            super(handlerThread.getLooper());
            this.handlerThread = handlerThread;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(@NonNull Message msg) {
            // The first message of any kind decides the result; clearing the queue and quitting
            // keep a second message from overwriting it.
            removeCallbacksAndMessages(null);
            // For MSG_ALL_CANCELLED, obj is null, so getFuture returns null, but get throws before
            // returning it.
            handlerThread.setResult(msg.what, (Future<T>) msg.obj);
        }
    }

    /** awaits a single {@code Future} and reports its outcome */
    private static final class FutureExecutor<T> implements Runnable {
        private final Future<? extends T> future;
        private final FutureHandlerThread<T> handlerThread;

        /**
         * Creates a new instance of {@code FutureExecutor}
         *
         * @param future the future to await for
         * @param handlerThread the thread underneath loop that sends results to
         */
        public FutureExecutor(@NonNull Future<? extends T> future, @NonNull FutureHandlerThread<T> handlerThread) {
            this.future = future;
            this.handlerThread = handlerThread;
        }

        @Override
        public final void run() {
            Message message = Message.obtain();
            // Set before waiting so that every outcome message carries the future that produced
            // it.
            message.obj = future;
            try {
                future.get();
                message.what = MSG_FUTURE_REPAID;
            } catch (CancellationException | InterruptedException e) {
                message.what = MSG_FUTURE_CANCELLED;
            } catch (ExecutionException e) {
                message.what = MSG_FUTURE_FAILED;
            }
            // Executors that finish after the first result find the loop stopped, and their
            // messages are dropped.
            handlerThread.sendMessage(message);
        }
    }
}
