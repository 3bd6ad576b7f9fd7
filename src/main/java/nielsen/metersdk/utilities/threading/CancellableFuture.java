/*
 * Makes a future's wait end early when a cancellation token fires. The wrapped future and a future
 * built from the token are raced in an AnyFuture. After the race, a finished token future means
 * cancellation; otherwise the wrapped future has finished and its own get supplies the result or
 * exception.
 */
package nielsen.metersdk.utilities.threading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CancellableFuture<T> implements Future<T> {
    private final Future<T> future;
    private final CancellationTokenFuture ctFuture;
    private final AnyFuture<?> anyFuture;

    public CancellableFuture(@NonNull Future<T> future, @NonNull CancellationToken cancellationToken) {
        this.future = future;
        this.ctFuture = new CancellationTokenFuture(cancellationToken);
        // Both futures are raced; whichever finishes first ends the wait.
        this.anyFuture = new AnyFuture<>(future, ctFuture);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancels only the race, so get then throws CancellationException while the wrapped future
        // itself is not cancelled.
        return anyFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        // The token finishing also counts as cancelled, even though no cancel call was made.
        return anyFuture.isCancelled() || ctFuture.isDone();
    }

    @Override
    public boolean isDone() {
        return anyFuture.isDone();
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        anyFuture.get();
        // Checked first, so if the token and the future have both finished, the token wins and
        // cancellation is reported.
        if (ctFuture.isDone()) {
            throw new CancellationException();
        }
        // Here the wrapped future has already finished, so this returns without blocking or
        // rethrows its own failure or cancellation.
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        // The timeout limits only the race; the following get on the wrapped future does not block
        // because it has already finished.
        anyFuture.get(timeout, unit);
        if (ctFuture.isDone()) {
            throw new CancellationException();
        }
        return future.get();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof CancellableFuture)) {
            return false;
        }
        CancellableFuture<?> other = (CancellableFuture<?>) obj;
        return this.future.equals(other.future)
                && this.ctFuture.equals(other.ctFuture);
    }

    @Override
    public int hashCode() {
        return future.hashCode() ^ (ctFuture.hashCode() * 5);
    }
}
