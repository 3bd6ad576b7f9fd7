/*
 * A thread-safe IPromise in which one lock guards the status, result and exception, and every
 * state change wakes all threads waiting on that lock. Only the first of trySetResult,
 * trySetCancelled or trySetException moves the status out of PENDING. Later calls return false,
 * and the set forms throw UnsupportedOperationException instead. getFuture hands out a new
 * ContractFuture on each call, all sharing this lock and state. Their get blocks until the promise
 * settles, a timeout expires or that particular future is cancelled.
 */
package nielsen.metersdk.utilities.threading;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Promise<T> implements IPromise<T> {

    private static final int STATUS_PENDING = 0;
    private static final int STATUS_REPAID = 1;
    private static final int STATUS_CANCELLED = 2;
    private static final int STATUS_FAULTED = 3;

    private final Object lock;
    /**
     * Meaningful only when status is REPAID, and it may legitimately be null.
     */
    private T result;
    /**
     * Meaningful only when status is FAULTED; get wraps it in ExecutionException.
     */
    private Exception exception;
    private int status;

    public Promise() {
        this.lock = new Object();
        status = STATUS_PENDING;
    }

    @Override
    public void setResult(@Nullable T result) {
        if(!trySetResult(result))
            throw new UnsupportedOperationException();
    }

    @Override
    public boolean trySetResult(@Nullable T result) {
        synchronized (lock) {
            if(status != STATUS_PENDING)
                return false;
            status = STATUS_REPAID;
            this.result = result;
            // Wakes every ContractFuture blocked in get so it can return the value.
            lock.notifyAll();
        }
        return true;
    }

    @Override
    public void setCancelled() {
        if(!trySetCancelled())
            throw new UnsupportedOperationException();
    }

    @Override
    public boolean trySetCancelled() {
        synchronized (lock) {
            if(status != STATUS_PENDING)
                return false;
            status = STATUS_CANCELLED;
            lock.notifyAll();
        }
        return true;
    }

    @Override
    public void setException(@NonNull Exception e) {
        if(!trySetException(e))
            throw new UnsupportedOperationException();
    }

    @Override
    public boolean trySetException(@NonNull Exception exception) {
        synchronized(lock) {
            if(status != STATUS_PENDING)
                return false;
            status = STATUS_FAULTED;
            this.exception = exception;
            lock.notifyAll();
            return true;
        }
    }

    @Override
    public Future<T> getFuture() {
        return new ContractFuture();
    }

    @Override
    public int hashCode() {
        return lock.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return this == obj;
    }

    /**
     * Reader view of the promise. Its isCancelled flag belongs to this one future, so cancelling
     * it fails only this future's get calls and leaves the promise and other futures pending.
     */
    private final class ContractFuture implements Future<T> {
        private boolean isCancelled = false;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            synchronized (lock) {
                // Cancelling fails once the promise has settled or this future was already
                // cancelled.
                if(status != STATUS_PENDING || isCancelled)
                    return false;
                isCancelled = true;
                // Waiters on this future sleep on the shared lock, so notifyAll is what makes them
                // wake, see the flag and throw.
                lock.notifyAll();
                return true;
            }
        }

        @Override
        public boolean isCancelled() {
            synchronized (lock) {
                return isCancelled || status == STATUS_CANCELLED;
            }
        }

        @Override
        public boolean isDone() {
            synchronized(lock) {
                // Done when this future was cancelled or the promise has left PENDING.
                return isCancelled || (status != STATUS_PENDING);
            }
        }

        @Override
        public T get() throws ExecutionException, InterruptedException {
            synchronized(lock) {
                while(true) {
                    // The promise's status is checked before this future's flag, so if the promise
                    // settles after this future was cancelled, get reports the settled outcome
                    // instead of CancellationException.
                    switch(status) {
                        case STATUS_PENDING:
                            break;
                        case STATUS_REPAID:
                            return result;
                        case STATUS_CANCELLED:
                            throw new CancellationException();
                        case STATUS_FAULTED:
                            throw new ExecutionException(exception);
                        default:
                            throw new RuntimeException("Should not be reachable");
                    }
                    if(isCancelled)
                        throw new CancellationException();
                    lock.wait();
                }
            }
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
            final long curTime = SystemClock.elapsedRealtime();
            final long waitTime = unit.toMillis(timeout);
            synchronized(lock) {
                while(true) {
                    switch(status) {
                        case STATUS_PENDING:
                            break;
                        case STATUS_REPAID:
                            return result;
                        case STATUS_CANCELLED:
                            throw new CancellationException();
                        case STATUS_FAULTED:
                            throw new ExecutionException(exception);
                        default:
                            throw new RuntimeException("Should not be reachable");
                    }
                    if(isCancelled)
                        throw new CancellationException();
                    // The remaining time is the timeout minus the time elapsed since the call
                    // began; a 1000 ms timeout with 400 ms gone waits up to 600 ms, and zero or
                    // less throws TimeoutException.
                    long timeLeft = curTime - SystemClock.elapsedRealtime() + waitTime;
                    if(timeLeft <= 0)
                        throw new TimeoutException();
                    lock.wait(timeLeft);
                }
            }
        }
    }
}
