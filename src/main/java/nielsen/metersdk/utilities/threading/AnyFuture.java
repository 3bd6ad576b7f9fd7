/*
 * Waits for the first of several futures to finish and hands back that future, whatever its
 * outcome. Each future gets a pool thread that blocks on it and posts a message naming it to a
 * dedicated handler thread. The handler accepts only the first message it handles, records its
 * code and future, stops the pool with interrupts and quits. Callers join the handler thread and
 * read the recorded result. A cancel posts a message that wins in the same way, leaving no future
 * to return.
 */
package nielsen.metersdk.utilities.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

final class AnyFuture<T> implements Future<Future<? extends T>> {
    private static final int MSG_FUTURE_REPAID = 1;
    private static final int MSG_FUTURE_CANCELLED = 2;
    private static final int MSG_FUTURE_FAILED = 3;
    private static final int MSG_ALL_CANCELLED = 4;

    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final Future<? extends T>[] futures;
    /**
     * Created lazily by the first get; reads and writes are guarded by this object's monitor.
     */
    private FutureHandlerThread<T> handlerThread;

    @SafeVarargs
    public AnyFuture(@NonNull Future<? extends T>... futures) {
        if (futures.length == 0) {
            // At least one future is required, because the pool is sized to the number of futures.
            throw new IllegalArgumentException("Collection of arguments cannot be empty");
        }
        this.futures = futures.clone();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Read before the flag is set, so a cancel after some future has finished returns false;
        // the wrapped futures are not cancelled and mayInterruptIfRunning is not used.
        boolean canCancel = !isDone();
        if (!isCancelled.getAndSet(true)) {
            synchronized (this) {
                if (handlerThread != null) {
                    handlerThread.sendEmptyMessage(MSG_ALL_CANCELLED);
                }
            }
            return canCancel;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled.get();
    }

    @Override
    public boolean isDone() {
        // Fast return if cancelled
        if (isCancelled.get()) {
            return true;
        }

        // Done as soon as any one wrapped future is done, unlike a wait for all.
        for (Future<? extends T> future : futures) {
            if (future.isDone()) {
                return true; // we are done when any future is done
            }
        }

        return false;
    }

    @Override
    public Future<? extends T> get() throws InterruptedException {
        // Fast return if cancelled
        if (isCancelled.get()) {
            throw new CancellationException();
        }

        FutureHandlerThread<T> handlerThread = startHandlerThreadIf();
        handlerThread.join(); // Wait for the first future to complete

        // Only a cancel of this wrapper throws here; a winner that failed or was cancelled is
        // returned as-is, and its own get reveals that.
        if (handlerThread.getResult() == MSG_ALL_CANCELLED) {
            throw new CancellationException();
        }

        return handlerThread.getFuture();
    }

    @Override
    public Future<T> get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
        // Fast return if cancelled
        if (isCancelled.get()) {
            throw new CancellationException();
        }

        FutureHandlerThread<T> handlerThread = startHandlerThreadIf();
        // join(0) would wait without limit, so the wait is at least 1 ms.
        handlerThread.join(Math.max(1, unit.toMillis(timeout))); // Wait for the first future to complete
        // The thread is still alive only when no future finished within the wait; the executors
        // keep waiting for a later get.
        if (handlerThread.isAlive()) {
            throw new TimeoutException();
        }

        if (handlerThread.getResult() == MSG_ALL_CANCELLED) {
            throw new CancellationException();
        }

        return handlerThread.getFuture();
    }

    /**
     * Creates the handler thread and the executors at most once; later calls return the existing
     * thread.
     */
    private FutureHandlerThread<T> startHandlerThreadIf() {
        synchronized (this) {
            // Check if we are already running a thread
            if (handlerThread != null) {
                return this.handlerThread;
            }

            // Start a new instance of a handler thread
            this.handlerThread = FutureHandlerThread.startNew();
            // A cancel that ran before the thread existed could not post its message
            if (isCancelled.get()) {
                this.handlerThread.sendEmptyMessage(MSG_ALL_CANCELLED);
            }
        }

        // Create a new thread pool for future executors
        ExecutorService executorService = Executors.newFixedThreadPool(futures.length);

        // Submit all futures to run in parallel
        for (Future<? extends T> future : futures) {
            executorService.submit(new FutureExecutor<>(future, handlerThread));
        }

        // Let the pool stop once the submitted tasks finish
        executorService.shutdown();
        // Handed over after submission; if a winner arrived first, the finished flag makes this
        // call stop the pool at once.
        handlerThread.setExecutorService(executorService);
        return handlerThread;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AnyFuture)) {
            return false;
        }
        AnyFuture<?> other = (AnyFuture<?>)obj;
        Set<Future<?>> set1 = new HashSet<>(Arrays.asList(other.futures));
        Set<Future<?>> set2 = new HashSet<>(Arrays.asList(this.futures));
        return set1.equals(set2) && other.isCancelled.get() == this.isCancelled.get();
    }

    @Override
    public int hashCode() {
        Set<Future<? extends T>> hashSet = new HashSet<>(Arrays.asList(futures));
        return hashSet.hashCode() ^ (Boolean.valueOf(isCancelled.get()).hashCode() * 7);
    }

    private static final class FutureExecutor<T> implements Runnable {
        private final Future<? extends T> future;
        private final FutureHandlerThread<T> handlerThread;

        public FutureExecutor(@NonNull Future<? extends T> future, @NonNull FutureHandlerThread<T> handlerThread) {
            this.future = future;
            this.handlerThread = handlerThread;
        }

        @Override
        public final void run() {
            Message message = Message.obtain();
            // Set before the wait so that every outcome, including failure, tells the handler
            // which future finished.
            message.obj = this.future;
            try {
                future.get();
                // Complete
                message.what = MSG_FUTURE_REPAID;
            }
            catch (CancellationException ignored) {
                // Cancelled
                message.what = MSG_FUTURE_CANCELLED;
            }
            catch (InterruptedException ignored) {
                // Cancelled
                message.what = MSG_FUTURE_CANCELLED;
            }
            catch (ExecutionException ex) {
                // Faulted
                message.what = MSG_FUTURE_FAILED;
            }
            handlerThread.sendMessage(message);
        }
    }

    /**
     * Runs the looper for FutureHandler and holds the winning code and future that callers read
     * after joining it.
     */
    private static final class FutureHandlerThread<T> extends HandlerThread {
        private final FutureHandler<T> handler;
        private volatile int result;
        private Future<T> future;
        private ExecutorService executorService;
        /**
         * Guarded by the handler's monitor together with executorService, so the pool is stopped
         * exactly once, whichever of setResult and setExecutorService runs second.
         */
        private boolean finished;

        public static <T> FutureHandlerThread<T> startNew() {
            return new FutureHandlerThread<>();
        }

        private FutureHandlerThread() {
            super(AnyFuture.class.getName());
            start();
            this.handler = new FutureHandler<>(this);
        }

        /**
         * shutdownNow interrupts executors still blocked in get; the messages they post are not
         * handled, because quit ends the looper without processing pending messages.
         */
        public void setResult(int result, @Nullable Future<T> future) {
            this.result = result;
            this.future = future;
            synchronized (handler) {
                finished = true;
                if (executorService != null) {
                    executorService.shutdownNow();
                }
            }
            quit();
        }

        public void setExecutorService(@NonNull ExecutorService executorService) {
            synchronized (handler) {
                this.executorService = executorService;
                if (finished) {
                    executorService.shutdownNow();
                }
            }
        }

        public int getResult() {
            return result;
        }

        public Future<T> getFuture() {
            return future;
        }

        public void sendMessage(@NonNull Message message) {
            if (isAlive()) {
                handler.sendMessage(message);
            }
        }

        public void sendEmptyMessage(int what) {
            if (isAlive()) {
                handler.sendEmptyMessage(what);
            }
        }
    }

    private static final class FutureHandler<T> extends Handler {
        private final FutureHandlerThread<T> handlerThread;

        public FutureHandler(@NonNull FutureHandlerThread<T> handlerThread) {
            super(handlerThread.getLooper());
            this.handlerThread = handlerThread;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Every message kind is treated alike, so the first one wins: with futures A and B, if
            // B fails first, the result is the failure code and the future B.
            removeCallbacksAndMessages(null);
            handlerThread.setResult(msg.what, (Future<T>)msg.obj);
        }
    }
}
