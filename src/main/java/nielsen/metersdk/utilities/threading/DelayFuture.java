/*
 * A Future<Void> that completes after a fixed delay, driven by its own java.util.Timer thread. The
 * status moves once from ONGOING to ELAPSED when the timer task fires, or to CANCELLED when
 * cancel() gets there first. Both paths check the status under the shared lock, so only the first
 * takes effect, and each cancels the timer so its thread ends. Waiters in get block on the lock
 * until notifyAll, then get returns null on ELAPSED or throws CancellationException on CANCELLED.
 */
package nielsen.metersdk.utilities.threading;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class DelayFuture implements Future<Void> {

    private static final int STATUS_ONGOING = 0;
    private static final int STATUS_CANCELLED = 1;
    private static final int STATUS_ELAPSED = 2;

    private final Timer timer;
    private int status;
    private final Object lock;

    public DelayFuture(long time, TimeUnit unit) {
        // The timer thread is not a daemon thread; it keeps running until the task fires or
        // cancel() stops the timer.
        timer = new Timer(false);
        status = STATUS_ONGOING;
        lock = new Object();
        // The delay is converted to whole milliseconds, so 500 microseconds becomes 0 and the task
        // runs as soon as the timer thread picks it up; a negative delay makes schedule throw
        // IllegalArgumentException.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized(lock) {
                    if(status == STATUS_ONGOING) {
                        status = STATUS_ELAPSED;
                        lock.notifyAll();
                        timer.cancel();
                    }
                }
            }
        }, unit.toMillis(time));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (lock) {
            if(status != STATUS_ONGOING)
                return false;
            status = STATUS_CANCELLED;
            lock.notifyAll();
            timer.cancel();
            return true;
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return status == STATUS_CANCELLED;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return status != STATUS_ONGOING;
        }
    }

    @Override
    public Void get() throws InterruptedException {
        synchronized (lock) {
            while(status == STATUS_ONGOING) {
                lock.wait();
            }
            // Only ELAPSED and CANCELLED can end the wait, since they are the only other values
            // ever assigned to status.
            switch(status) {
                case STATUS_CANCELLED:
                    throw new CancellationException();
                case STATUS_ELAPSED:
                    break;
                default:
                    throw new IllegalStateException("Bad status: " + status);
            }
            return null;
        }
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        final long origTime = SystemClock.elapsedRealtime();
        synchronized (lock) {
            while(status == STATUS_ONGOING) {
                // The remaining time is start plus timeout minus now, recomputed after each
                // wakeup; with a 1 s timeout and 300 ms already gone it waits at most 700 ms more.
                long timeLeft = origTime + unit.toMillis(timeout) - SystemClock.elapsedRealtime();
                if(timeLeft <= 0)
                    throw new TimeoutException();
                lock.wait(timeLeft);
            }
            switch(status) {
                case STATUS_CANCELLED:
                    throw new CancellationException();
                case STATUS_ELAPSED:
                    break;
                default:
                    throw new IllegalStateException("Bad status: " + status);
            }
            return null;
        }
    }

    @Override
    public int hashCode() {
        return (timer.hashCode() * 31) ^ (lock.hashCode() * 7);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj == this;
    }
}
