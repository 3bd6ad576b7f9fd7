/*
 * Runs a continuation after another future finishes, chosen by how it finished. The main
 * constructor starts a background task that blocks on the source future's get. That task maps a
 * normal return, a CancellationException or an ExecutionException to the ON_COMPLETED,
 * ON_CANCELLED or ON_FAULTED flag. It calls the continuation only when that flag is set in the
 * options, and otherwise yields the default value. The other two constructors adapt a Runnable or
 * a no-argument Callable into that form, and every Future method delegates to the background
 * task's future.
 */
package nielsen.metersdk.utilities.threading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ThenFuture<T1, T2> implements Future<T2> {
    private final Object continuation;
    private final int contOptions;
    private final Future<T2> future;

    public ThenFuture(@NonNull final Future<? extends T1> promise, @NonNull final ICallable<Future<? extends T1>, T2> continuation, final int continuationOptions, @Nullable final T2 defaultValue) {
        this.continuation = continuation;
        this.contOptions = continuationOptions;
        this.future = ThreadUtils.callInBackground(new Callable<T2>() {
            @Override
            public T2 call() throws Exception {
                try {
                    promise.get();
                    // Example: options 5 (ON_COMPLETED | ON_FAULTED) run the continuation here and
                    // on failure, but a cancelled source gives 5 & 2 = 0, so the default value is
                    // returned.
                    if ((continuationOptions & ThreadUtils.CONTINUATION_OPTION_ON_COMPLETED) != 0) {
                        return continuation.call(promise);
                    }
                } catch (CancellationException e) {
                    if ((continuationOptions & ThreadUtils.CONTINUATION_OPTION_ON_CANCELLED) != 0) {
                        return continuation.call(promise);
                    }
                } catch (ExecutionException e) {
                    if ((continuationOptions & ThreadUtils.CONTINUATION_OPTION_ON_FAULTED) != 0) {
                        return continuation.call(promise);
                    }
                }
                // Reached when the flag for the source's outcome is not set in the options.
                return defaultValue;
            }
        });
    }

    public ThenFuture(@NonNull final Future<? extends T1> future, @NonNull final Runnable continuation, int continuationOptions) {
        this(future, new Callable<T2>() {
            @Override
            public T2 call() {
                continuation.run();
                // The Runnable has no result, so the continuation yields null after running it.
                return null;
            }
        }, continuationOptions, null);
    }

    public ThenFuture(@NonNull final Future<? extends T1> future, @NonNull final Callable<T2> continuation, int continuationOptions, @Nullable T2 defaultValue) {
        this(future, new ICallable<Future<? extends T1>, T2>() {
            @Override
            public T2 call(Future<? extends T1> arg) throws Exception {
                return continuation.call();
            }
        }, continuationOptions, defaultValue);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling with mayInterruptIfRunning set interrupts the background thread, which may
        // still be blocked in the source's get; the source future itself is not cancelled here.
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T2 get() throws ExecutionException, InterruptedException {
        return future.get();
    }

    @Override
    public T2 get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return future.get(timeout, unit);
    }

    @Override
    public int hashCode() {
        return (7 * contOptions) ^ continuation.hashCode() ^ (15 * future.hashCode());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(!(obj instanceof ThenFuture))
            return false;
        ThenFuture other = (ThenFuture)obj;
        return other.future.equals(future) && other.continuation.equals(continuation) && other.contOptions == contOptions;
    }
}
