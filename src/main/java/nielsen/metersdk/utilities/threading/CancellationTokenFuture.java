/*
 * Exposes a CancellationToken as a Future<Void> whose get() blocks until the token's source is
 * cancelled or cancel() is called on this future. The constructor registers the future as a
 * Runnable on the token, so the source's cancellation calls run(). run() sets the same flag under
 * the lock and wakes all waiters. Done and cancelled mean the same thing here, and get returns
 * null rather than throwing once the flag is set.
 */
package nielsen.metersdk.utilities.threading;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CancellationTokenFuture implements Future<Void>, Runnable {
    private final CancellationToken token;
    private final Object lock = new Object();
    /**
     * Guarded by lock; set by either cancel() or run() and never cleared.
     */
    private boolean isCancelled = false;

    public CancellationTokenFuture(@NonNull CancellationToken token) {
        this.token = token;
        token.register(this);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (lock) {
            // A second cancel, or one after the token already fired, reports false.
            if(isCancelled)
                return false;
            isCancelled = true;
            lock.notifyAll();
            return true;
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized(lock) {
            return isCancelled;
        }
    }

    @Override
    public boolean isDone() {
        return isCancelled();
    }

    @Override
    public Void get() throws InterruptedException {
        synchronized (lock) {
            while(!isCancelled)
                lock.wait();
            return null;
        }
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
        final long expectedEndTime = SystemClock.elapsedRealtime();
        synchronized(lock) {
            while(!isCancelled) {
                // The remaining wait is the start time plus the timeout minus now, recomputed
                // after each wakeup; with a 2 s timeout and 500 ms gone it waits up to 1500 ms
                // more, and zero or less throws TimeoutException.
                long timeToWait = unit.toMillis(timeout) + expectedEndTime - SystemClock.elapsedRealtime();
                if(timeToWait <= 0)
                    throw new TimeoutException();
                lock.wait(timeToWait);
            }
            return null;
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            isCancelled = true;
            lock.notifyAll();
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(!(obj instanceof CancellationTokenFuture))
            return false;
        CancellationTokenFuture other = (CancellationTokenFuture)obj;
        return token.equals(other.token);
    }

    @Override
    public int hashCode() {
        return token.hashCode() * 7;
    }
}
