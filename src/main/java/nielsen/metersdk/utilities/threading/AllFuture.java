/*
 * Combines several futures into one that finishes when every one of them has finished. On the
 * first get, one pool thread per future blocks on that future and posts the outcome as a message
 * to a dedicated handler thread. The handler counts the messages down and, at zero, records
 * faulted, cancelled or completed, in that order of precedence, then quits its looper. Callers
 * wait by joining the handler thread and then read its state. Cancelling posts a message that ends
 * the handler thread at once, whether it already exists or is started later.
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

final class AllFuture implements Future<Void> {
    /**
     * Message codes posted by the executors and by cancel, read only in
     * FutureHandler.handleMessage.
     */
    private static final int MSG_FUTURE_REPAID = 1;
    private static final int MSG_FUTURE_CANCELLED = 2;
    private static final int MSG_FUTURE_FAILED = 3;
    private static final int MSG_ALL_CANCELLED = 4;

    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final Future<?>[] futures;
    /**
     * Created lazily by the first get; reads and writes are guarded by this object's monitor.
     */
    private FutureHandlerThread handlerThread;

    public AllFuture(@NonNull Future<?>... futures) {
        // Cloned so that later changes to the caller's array cannot alter the set of futures.
        this.futures = futures.clone();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Read before the flag is set: if every future had already finished, the first cancel
        // still marks this future cancelled but returns false.
        boolean canCancel = !isDone();
        // getAndSet lets only the first cancel post the message; the wrapped futures themselves
        // are not cancelled, and mayInterruptIfRunning is not used.
        if (!isCancelled.getAndSet(true)) {
            synchronized (this) {
                // With no thread yet, startHandlerThreadIf posts the cancel message when it
                // creates one.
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

        // An empty array skips the loop and counts as done.
        for (Future<?> future : futures) {
            if (!future.isDone()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Void get() throws ExecutionException, InterruptedException {
        // Fast return if cancelled
        if (isCancelled.get()) {
            throw new CancellationException();
        }

        // Returns before any thread or pool is created, since there is nothing to wait for.
        if (futures.length == 0) {
            return null;
        }

        // Every caller gets the same handler thread, so concurrent or repeated gets all join one
        // thread and see one outcome.
        FutureHandlerThread handlerThread = startHandlerThreadIf();
        handlerThread.join(); // Wait for all futures to complete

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
    public Void get(long timeout, @NonNull TimeUnit unit) throws TimeoutException, InterruptedException, ExecutionException {
        // Fast return if cancelled
        if (isCancelled.get()) {
            throw new CancellationException();
        }

        if (futures.length == 0) {
            return null;
        }

        FutureHandlerThread handlerThread = startHandlerThreadIf();
        // Thread.join(0) would wait without limit, so the wait is at least 1 ms.
        handlerThread.join(Math.max(1, unit.toMillis(timeout)));
        // A thread still alive after the timed join means the futures have not all finished; the
        // executors keep waiting, and a later get joins the same thread again.
        if (handlerThread.isAlive()) {
            throw new TimeoutException();
        }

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

    /**
     * Creates the handler thread and the executors at most once; later calls return the existing
     * thread without submitting anything.
     */
    private FutureHandlerThread startHandlerThreadIf() {
        synchronized (this) {
            // Check if we are already running a thread
            if (handlerThread != null) {
                return this.handlerThread;
            }

            // Start a new instance of a handler thread
            this.handlerThread = FutureHandlerThread.startNew(futures.length);
            // Covers a cancel that ran before the thread existed and so had nothing to post to.
            if (isCancelled.get()) {
                handlerThread.sendEmptyMessage(MSG_ALL_CANCELLED);
            }
        }

        // Create a new thread pool for future executors
        ExecutorService executorService = Executors.newFixedThreadPool(futures.length);

        // Submit all futures to run in parallel
        for (Future<?> future : futures) {
            executorService.submit(new FutureExecutor(future, handlerThread));
        }

        // Let the pool stop once the submitted tasks finish
        executorService.shutdown();
        return handlerThread;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AllFuture)) {
            return false;
        }
        AllFuture other = (AllFuture)obj;
        Set<Future<?>> set1 = new HashSet<>(Arrays.asList(other.futures));
        Set<Future<?>> set2 = new HashSet<>(Arrays.asList(this.futures));
        return set1.equals(set2) && other.isCancelled.get() == this.isCancelled.get();
    }

    @Override
    public int hashCode() {
        Set<Future<?>> hashSet = new HashSet<>(Arrays.asList(futures));
        return hashSet.hashCode() ^ (Boolean.valueOf(isCancelled.get()).hashCode() * 7);
    }

    /**
     * Blocks on one wrapped future and reports how it ended as a single message to the handler
     * thread.
     */
    private static final class FutureExecutor implements Runnable {
        private final Future<?> future;
        private final FutureHandlerThread handlerThread;

        public FutureExecutor(@NonNull Future<?> future, @NonNull FutureHandlerThread handlerThread) {
            this.future = future;
            this.handlerThread = handlerThread;
        }

        @Override
        public final void run() {
            // Taken from the shared message pool; the handler's looper recycles it after it is
            // handled.
            Message message = Message.obtain();
            try {
                future.get();
                // Complete
                message.what = MSG_FUTURE_REPAID;
                message.obj = null;
            }
            catch (CancellationException ignored) {
                // Cancelled
                message.what = MSG_FUTURE_CANCELLED;
                message.obj = null;
            }
            catch (InterruptedException ignored) {
                // Interrupted
                message.what = MSG_FUTURE_CANCELLED;
                message.obj = null;
            }
            catch (ExecutionException ex) {
                // Failure
                message.what = MSG_FUTURE_FAILED;
                // The failure is carried in obj so the handler can aggregate it.
                message.obj = ex;
            }

            // Posting is skipped once the handler thread has ended, such as after a cancel.
            handlerThread.sendMessage(message);
        }
    }

    /**
     * Runs the looper for FutureHandler and holds the final outcome that callers read after
     * joining it.
     */
    private static final class FutureHandlerThread extends HandlerThread {
        public static final int STATE_RUNNING = 0;
        public static final int STATE_COMPLETED = 1;
        public static final int STATE_CANCELLED = 2;
        public static final int STATE_FAULTED = 3;

        private final FutureHandler handler;
        /**
         * Volatile so the waiting callers read the state written from the looper thread.
         */
        private volatile int state = STATE_RUNNING;

        private ExecutionException execException;

        public static FutureHandlerThread startNew(int count) {
            return new FutureHandlerThread(count);
        }

        private FutureHandlerThread(int count) {
            super(AnyFuture.class.getName());
            // Started before the handler is built, because getLooper only returns a looper once
            // the thread is running.
            start();
            this.handler = new FutureHandler(this, count);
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

        public int getExecutionState() {
            return this.state;
        }

        /**
         * quit stops the looper, which ends the thread and releases every join.
         */
        public void setCompleted() {
            this.state = STATE_COMPLETED;
            quit();
        }

        public void setCancelled() {
            this.state = STATE_CANCELLED;
            quit();
        }

        public void setFaulted(ExecutionException execException) {
            this.state = STATE_FAULTED;
            this.execException = execException;
            quit();
        }

        public ExecutionException getExecutionException() {
            return this.execException;
        }
    }

    /**
     * Runs only on the handler thread's looper, so its counters and flags are touched by a single
     * thread.
     */
    private static final class FutureHandler extends Handler {
        private final FutureHandlerThread handlerThread;
        private boolean isCancelled;
        private int count;
        private ExecutionException execException;

        public FutureHandler(@NonNull FutureHandlerThread handlerThread, int count) {
            super(handlerThread.getLooper());
            this.handlerThread = handlerThread;
            this.count = count;
        }

        /**
         * Counts one reported future; at zero, the first matching branch wins, so with three
         * futures that completed, were cancelled and failed, the count goes 3, 2, 1, 0 and the
         * state becomes faulted.
         */
        private void decrementCountSetResultIf() {
            --this.count;
            // If all futures have completed, then set result
            if (this.count == 0) {
                // Drops any messages still queued before the outcome is recorded.
                removeCallbacksAndMessages(null);
                if (this.execException != null) {
                    this.handlerThread.setFaulted(this.execException);
                }
                else if (this.isCancelled) {
                    this.handlerThread.setCancelled();
                }
                else {
                    this.handlerThread.setCompleted();
                }
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_FUTURE_REPAID:
                    decrementCountSetResultIf();
                    break;
                case MSG_FUTURE_CANCELLED:
                    isCancelled = true;
                    decrementCountSetResultIf();
                    break;
                case MSG_FUTURE_FAILED:
                    // The first failure becomes the cause of a new ExecutionException and every
                    // failure, the first included, is added as suppressed: failures A then B give
                    // cause A and suppressed A, B.
                    ExecutionException ex = (ExecutionException)msg.obj;
                    if (execException == null) {
                        execException = new ExecutionException(ex);
                    }
                    execException.addSuppressed(ex);
                    decrementCountSetResultIf();
                    break;
                case MSG_ALL_CANCELLED:
                    // Ends the wait at once, ignoring the remaining count.
                    removeCallbacksAndMessages(null);
                    this.handlerThread.setCancelled();
                    break;
            }
        }
    }
}
