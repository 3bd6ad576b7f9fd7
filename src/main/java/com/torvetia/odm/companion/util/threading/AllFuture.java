/*
 * Waits until every future in a fixed set has finished, turning their separate outcomes into one
 * result. The first get starts a message-loop thread and submits one FutureExecutor per future to
 * a thread pool. Each executor blocks on its future and posts a message with the outcome to the
 * loop. The loop counts these messages down to zero and then records one final state: faulted if
 * any future failed, otherwise cancelled if any was cancelled, otherwise completed. get joins the
 * loop thread and turns that state into a return value or an exception.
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

/** Wrapper around {@link Future} sequence that allows to await for all of them */
final class AllFuture implements Future<Void> {
    /**
     * Message codes read by FutureHandler; FutureExecutor posts one of the first three per future,
     * and cancel or startHandlerThreadIf posts MSG_ALL_CANCELLED.
     */
    private static final int MSG_FUTURE_REPAID = 1;
    private static final int MSG_FUTURE_CANCELLED = 2;
    private static final int MSG_FUTURE_FAILED = 3;
    private static final int MSG_ALL_CANCELLED = 4;

    /**
     * Created lazily by the first get and reused by later calls; it is read and assigned only
     * under synchronized (this), together with the isCancelled check, so a cancel cannot slip
     * between them.
     */
    private FutureHandlerThread handlerThread;
    private final Future<?>[] futures;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * Creates a new instance of {@code AllFuture}
     *
     * @param futures the sequence to await for
     */
    public AllFuture(@NonNull Future<?>... futures) {
        // Cloned so that later writes to the caller's array do not change the set being awaited.
        this.futures = futures.clone();
    }

    @Override
    public boolean cancel(boolean ignored) {
        // Captured before the flag is set, because isDone returns true once cancelled; so only the
        // first cancel can return true, and only while some future is still pending. The wrapped
        // futures themselves are not cancelled.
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
        for (Future<?> future : futures) if (!future.isDone()) return false;
        return true;
    }

    @Override
    public Void get() throws ExecutionException, InterruptedException {
        if (isCancelled.get()) throw new CancellationException();
        // An empty set finishes at once, before Executors.newFixedThreadPool, which rejects a
        // thread count of zero.
        if (futures.length == 0) return null;
        FutureHandlerThread handlerThread = startHandlerThreadIf();
        // join returns once a state setter has quit the loop, and it also makes state and
        // execException, written on the loop thread, visible here.
        handlerThread.join();
        switch (handlerThread.getExecutionState()) {
            case FutureHandlerThread.STATE_COMPLETED:
                return null;
            case FutureHandlerThread.STATE_CANCELLED:
                throw new CancellationException();
            case FutureHandlerThread.STATE_FAULTED:
                throw handlerThread.getExecutionException();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, ExecutionException {
        if (isCancelled.get()) throw new CancellationException();
        if (futures.length == 0) return null;
        FutureHandlerThread handlerThread = startHandlerThreadIf();
        // Thread.join(0) would wait without limit, so the wait is at least 1 ms.
        handlerThread.join(Math.max(1, unit.toMillis(timeout)));
        // A timed-out loop keeps running; a later get picks up the same thread through
        // startHandlerThreadIf.
        if (handlerThread.isAlive()) throw new TimeoutException();  // still running after the timeout
        switch (handlerThread.getExecutionState()) {
            case FutureHandlerThread.STATE_COMPLETED:
                return null;
            case FutureHandlerThread.STATE_CANCELLED:
                throw new CancellationException();
            case FutureHandlerThread.STATE_FAULTED:
                throw handlerThread.getExecutionException();
            default:
                throw new IllegalStateException();
        }
    }

    /** starts custom message loop; returns the message loop as future result */
    @NonNull
    private FutureHandlerThread startHandlerThreadIf() {
        FutureHandlerThread handlerThread;
        synchronized (this) {
            // Later callers get the existing loop and do not submit executors again, so each
            // future is awaited once.
            if (this.handlerThread != null) return this.handlerThread;
            handlerThread = FutureHandlerThread.startNew(futures.length);
            this.handlerThread = handlerThread;
            // A cancel that ran before the thread existed could not post its message
            if (isCancelled.get()) handlerThread.sendEmptyMessage(MSG_ALL_CANCELLED);
        }
        // One pool thread per future, because each FutureExecutor blocks inside get; shutdown lets
        // the submitted tasks finish and then lets the threads end.
        ExecutorService execService = Executors.newFixedThreadPool(futures.length);
        for (Future<?> future : futures) execService.submit(new FutureExecutor(future, handlerThread));
        execService.shutdown();
        return handlerThread;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AllFuture)) return false;
        AllFuture other = (AllFuture) obj;
        // Order and duplicates are ignored: AllFuture(a, b) equals AllFuture(b, a, a) when neither
        // is cancelled.
        return new HashSet<>(Arrays.asList(other.futures)).equals(new HashSet<>(Arrays.asList(futures)))
                && isCancelled.get() == other.isCancelled.get();
    }

    @Override
    public int hashCode() {
        // Since * binds tighter than ^, this is the set hash XOR (flag hash * 7); it uses the same
        // inputs as equals.
        return new HashSet<>(Arrays.asList(futures)).hashCode() ^ Boolean.valueOf(isCancelled.get()).hashCode() * 7;
    }

    /** result of {@code Future} awaiting operation */
    private static final class FutureHandlerThread extends HandlerThread {
        public static final int STATE_RUNNING = 0;
        public static final int STATE_COMPLETED = 1;
        public static final int STATE_CANCELLED = 2;
        public static final int STATE_FAULTED = 3;

        /**
         * Creates and starts a new instance of {@code FutureHandlerThread}
         *
         * @param count the count of futures that are being awaited
         */
        @NonNull
        public static FutureHandlerThread startNew(int count) {
            return new FutureHandlerThread(count);
        }

        private final FutureHandler handler;
        /**
         * Volatile because the loop thread writes it and the joining thread reads it.
         */
        private volatile int state = STATE_RUNNING;
        private ExecutionException execException;

        private FutureHandlerThread(int count) {
            super(AnyFuture.class.getName());
            // The thread must be started first, because the handler's getLooper waits for a looper
            // that exists only on a running thread.
            start();
            handler = new FutureHandler(this, count);
        }

        public void sendMessage(@NonNull Message message) {
            // Once the loop has quit, late outcomes are dropped here.
            if (isAlive()) handler.sendMessage(message);
        }

        public void sendEmptyMessage(int what) {
            if (isAlive()) handler.sendEmptyMessage(what);
        }

        public int getExecutionState() {
            return state;
        }

        /**
         * Each setter records the final state and then quits the loop, which ends the thread and
         * releases get's join.
         */
        public void setCompleted() {
            state = STATE_COMPLETED;
            quit();
        }

        public void setCancelled() {
            state = STATE_CANCELLED;
            quit();
        }

        public void setFaulted(ExecutionException e) {
            state = STATE_FAULTED;
            execException = e;
            quit();
        }

        public ExecutionException getExecutionException() {
            return execException;
        }
    }

    /** collects the results of the awaited futures */
    private static final class FutureHandler extends Handler {
        private final FutureHandlerThread handlerThread;
        /**
         * These fields are touched only on the loop thread, so they need no locking.
         */
        private int count;
        private boolean isCancelled;
        private ExecutionException execException;

        /**
         * Creates a new instance of {@code FutureHandler}
         *
         * @param handlerThread the thread underneath loop that sends results to
         * @param count the number of futures to await
         */
        public FutureHandler(@NonNull FutureHandlerThread handlerThread, int count) {
            super(handlerThread.getLooper());
            this.handlerThread = handlerThread;
            this.count = count;
        }

        private void decrementCountSetResultIf() {
            // With a count of 3, the third outcome message reaches zero. Priority is failure, then
            // cancellation, then success, so one failure plus one cancellation yields
            // STATE_FAULTED.
            if (--count != 0) return;
            removeCallbacksAndMessages(null);
            if (execException != null) handlerThread.setFaulted(execException); else
            if (isCancelled) handlerThread.setCancelled(); else
            handlerThread.setCompleted();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_ALL_CANCELLED:
                    // A whole-set cancel wins at once, whatever the remaining count; queued
                    // outcomes are discarded.
                    removeCallbacksAndMessages(null);
                    handlerThread.setCancelled();
                    break;
                case MSG_FUTURE_REPAID:
                    decrementCountSetResultIf();
                    break;
                case MSG_FUTURE_CANCELLED:
                    isCancelled = true;
                    decrementCountSetResultIf();
                    break;
                case MSG_FUTURE_FAILED:
                    ExecutionException execException = (ExecutionException) msg.obj;
                    // The first failure becomes the cause of a new wrapper, and every failure, the
                    // first included, is added as suppressed. For failures A then B, the cause is
                    // A and the suppressed list is A, B.
                    if (this.execException == null) this.execException = new ExecutionException(execException);
                    this.execException.addSuppressed(execException);
                    decrementCountSetResultIf();
                    break;
            }
        }
    }

    /** awaits a single {@code Future} and reports its outcome */
    private static final class FutureExecutor implements Runnable {
        private final Future<?> future;
        private final FutureHandlerThread handlerThread;

        /**
         * Creates a new instance of {@code FutureExecutor}
         *
         * @param future the future to await for
         * @param handlerThread the thread underneath loop that sends results to
         */
        public FutureExecutor(@NonNull Future<?> future, @NonNull FutureHandlerThread handlerThread) {
            this.future = future;
            this.handlerThread = handlerThread;
        }

        @Override
        public final void run() {
            Message message = Message.obtain();
            try {
                // Blocks this pool thread until the future ends; an interruption here is reported
                // as a cancelled outcome.
                future.get();
                message.what = MSG_FUTURE_REPAID;
                message.obj = null;
            } catch (CancellationException | InterruptedException e) {
                message.what = MSG_FUTURE_CANCELLED;
                message.obj = null;
            } catch (ExecutionException e) {
                message.what = MSG_FUTURE_FAILED;
                message.obj = e;
            }
            handlerThread.sendMessage(message);
        }
    }
}
