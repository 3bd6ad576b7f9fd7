/*
 * Static helpers for composing Futures on background threads. The then overloads adapt different
 * callback shapes and all end in a ThenFuture. That ThenFuture waits for the source future on its
 * own thread and runs the continuation according to the CONTINUATION_OPTION bit flags. The Looper
 * overloads post the continuation to that looper's thread instead of running it on the waiting
 * thread. runInBackground and callInBackground each create a single-thread executor per call,
 * submit the task and shut the executor down at once; the task still runs, and its thread ends
 * afterwards.
 */
package nielsen.metersdk.utilities.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    /**
     * Bit flags combined with | to choose which outcomes of the source future trigger a
     * continuation; ALL is 1 | 2 | 4 = 7.
     */
    public static final int CONTINUATION_OPTION_ON_COMPLETED = 1;
    public static final int CONTINUATION_OPTION_ON_CANCELLED = 2;
    public static final int CONTINUATION_OPTION_ON_FAULTED = 4;
    public static final int CONTINUATION_OPTION_ALL = CONTINUATION_OPTION_ON_COMPLETED | CONTINUATION_OPTION_ON_CANCELLED | CONTINUATION_OPTION_ON_FAULTED;

    @SafeVarargs
    public static <T> Future<Future<? extends T>> anyOf(@NonNull Future<? extends T> ...futures) {
        return new AnyFuture<>(futures);
    }

    public static Future<Void> allOf(@NonNull Future<?> ...futures) {
        return new AllFuture(futures);
    }

    public static <T1, T2> Future<T2> then(
            @NonNull final Future<? extends T1> future,
            @NonNull final ICallable<T1, T2> continuation) {
        // Passes the source's value to the continuation. It runs only on normal completion, so
        // arg.get() returns without blocking, and a cancelled or failed source yields null.
        return then(future, new ICallable<Future<? extends T1>, T2>() {
            @Override
            public T2 call(Future<? extends T1> arg) throws Exception {
                return continuation.call(arg.get());
            }
        }, CONTINUATION_OPTION_ON_COMPLETED);
    }

    public static <T1, T2> Future<T2> then(
            @NonNull final Future<? extends T1> future,
            @NonNull final ICallable<Future<? extends T1>, T2> continuation,
            int continuationOptions) {
        // The (T2) cast selects the overload taking a default value rather than the one taking a
        // Looper, which a bare null could not tell apart.
        return then(future, continuation, continuationOptions, (T2)null);
    }

    public static <T1, T2> Future<T2> then(
            @NonNull final Future<? extends T1> future,
            @NonNull final ICallable<Future<? extends T1>, T2> continuation,
            int continuationOptions,
            @Nullable T2 defaultValue) {
        return new ThenFuture<>(future, continuation, continuationOptions, defaultValue);
    }

    public static <T1> void then(
            @NonNull final Future<? extends T1> promise,
            @NonNull final ICallable<Future<? extends T1>, Void> continuation,
            int continuationOptions,
            @NonNull final Looper mainLooper) {
        // The Handler is built on the caller's thread but posts to the given looper.
        final Handler handler = new Handler(mainLooper);
        // The returned ThenFuture is dropped; its background thread only posts the continuation
        // once the source finishes with a matching outcome.
        then(promise, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            continuation.call(promise);
                        } catch (Exception e) {
                            // A continuation exception is rethrown as RuntimeException on the
                            // looper thread, because this overload returns no Future that could
                            // carry it.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }, continuationOptions);
    }

    public static Future<Void> then(
            @NonNull final Future<?> future,
            @NonNull final Runnable continuation) {
        // Runs the Runnable however the source finishes.
        return then(future, continuation, CONTINUATION_OPTION_ALL);
    }

    public static Future<Void> then(
            @NonNull final Future<?> future,
            @NonNull final Runnable continuation,
            int continuationOptions) {
        return new ThenFuture<>(future, continuation, continuationOptions);
    }

    public static void then(
            @NonNull final Future<?> future,
            @NonNull final Runnable continuation,
            int continuationOptions,
            @NonNull final Looper mainLooper) {
        // The continuation itself runs on the looper thread; only the posting happens on the
        // background thread.
        final Handler handler = new Handler(mainLooper);
        then(future, new Runnable() {
            @Override
            public void run() {
                handler.post(continuation);
            }
        }, continuationOptions);
    }

    public static <T2> Future<T2> then(
            @NonNull final Future<?> future,
            @NonNull final Callable<T2> continuation) {
        return then(future, continuation, CONTINUATION_OPTION_ALL);
    }

    public static <T2> Future<T2> then(
            @NonNull final Future<?> future,
            @NonNull final Callable<T2> continuation,
            int continuationOptions) {
        // The (T2) cast selects the overload with a default value, so an unmatched outcome yields
        // null.
        return then(future, continuation, continuationOptions, (T2)null);
    }

    public static <T2> Future<T2> then(
            @NonNull final Future<?> future,
            @NonNull final Callable<T2> continuation,
            int continuationOptions,
            @Nullable T2 defaultValue) {
        return new ThenFuture<>(future, continuation, continuationOptions, defaultValue);
    }

    public static Future<Void> delay(long time, TimeUnit unit) {
        return new DelayFuture(time, unit);
    }

    public static <T> Future<T> makeCancellableWith(
            @NonNull final Future<T> future,
            @NonNull final CancellationToken cancellationToken) {
        return new CancellableFuture<>(future, cancellationToken);
    }

    public static Future<?> runInBackground(@NonNull Runnable runnable) {
        // A new single-thread pool per call; shutdown() after submit still lets the submitted task
        // run to completion, after which the thread ends and no pool is kept.
        ExecutorService detachedExecutorService = Executors.newFixedThreadPool(1);
        Future returnValue = detachedExecutorService.submit(runnable);
        detachedExecutorService.shutdown();
        return returnValue;
    }

    public static <T> Future<T> callInBackground(@NonNull Callable<T> callable) {
        ExecutorService detachedExecutorService = Executors.newFixedThreadPool(1);
        Future<T> returnValue = detachedExecutorService.submit(callable);
        detachedExecutorService.shutdown();
        return returnValue;
    }

    public static <TArg, TResponse> Future<TResponse> callInBackground(
            @NonNull final ICallable<TArg, TResponse> callable,
            final TArg arg) {
        ExecutorService detachedExecutorService = Executors.newFixedThreadPool(1);
        // The ICallable and its argument are captured in a Callable so the executor can run them
        // with no further input.
        Future<TResponse> returnValue = detachedExecutorService.submit(new Callable<TResponse>() {
            @Override
            public TResponse call() throws Exception {
                return callable.call(arg);
            }
        });
        detachedExecutorService.shutdown();
        return returnValue;
    }
}
