/*
 * Wraps a pending HTTP response future so that waiting on it is capped by a fixed timeout and ends
 * in a response object rather than a timeout exception. Waits go through one shared routine that
 * passes through interruption and execution failures. Any other failure, such as a timeout,
 * produces a placeholder response of the configured class that carries only the time elapsed since
 * this wrapper was built. Cancellation and completion checks go straight to the wrapped future.
 */
package nielsen.metersdk.utilities.http;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class HttpFuture<TResponse extends AbstractHttpResponse> implements Future<TResponse> {
    @NonNull
    private final Future<TResponse> future;
    @NonNull
    private final Class<? extends TResponse> responseClass;
    /**
     * Taken from the monotonic elapsed-realtime clock at construction, so a placeholder's elapsed
     * time counts from creation and not from the get call.
     */
    private final long creationTimestamp;
    private final int timeoutMillis;

    public HttpFuture(@NonNull Future<TResponse> future, @NonNull Class<? extends TResponse> responseClass, int timeoutMillis) {
        this.future = future;
        this.timeoutMillis = timeoutMillis;
        this.responseClass = responseClass;
        this.creationTimestamp = SystemClock.elapsedRealtime();
    }

    @Override
    public TResponse get() throws ExecutionException, InterruptedException {
        // The full timeout is measured from this call, so the total wait from creation can be
        // longer than timeoutMillis.
        return httpGet(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the real response when the wrapped future finishes in time, and otherwise builds a
     * placeholder through the response class's no-argument constructor.
     */
    private TResponse httpGet(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException {
        try {
            return future.get(timeout, unit);
        }
        catch (InterruptedException | ExecutionException e) {
            // Rethrown unchanged so that only the remaining exceptions, such as TimeoutException
            // or CancellationException, are turned into a placeholder.
            throw e;
        }
        catch(Exception e) {
            try {
                TResponse response = responseClass.getDeclaredConstructor().newInstance();
                // Placeholder: null status, empty body and no headers mark a response that never
                // arrived.
                response.setHttpStatusCode(null);
                response.setRaw("");
                response.setHeaders(null);
                response.setElapsedMillis((int)(SystemClock.elapsedRealtime() - creationTimestamp));
                return response;
            }
            catch (Exception ex) {
                // Reached when the response class has no no-argument constructor or it cannot be
                // invoked; callers then receive null.
                return null;
            }
        }
    }

    @Override
    public TResponse get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException {
        // Shorter waits are allowed but longer ones are rejected: with timeoutMillis 5000, get(10,
        // SECONDS) gives 10000 > 5000 and throws.
        if (unit.toMillis(timeout) > this.timeoutMillis) {
            throw new IllegalArgumentException("Timeout is greater than HTTP timeout");
        }
        return httpGet(timeout, unit);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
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
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof HttpFuture)) {
            return false;
        }
        HttpFuture other = (HttpFuture)obj;
        return other.future.equals(this.future) && other.responseClass.equals(this.responseClass) && other.timeoutMillis == this.timeoutMillis;
    }

    @Override
    public int hashCode() {
        return future.hashCode() ^ (timeoutMillis * 7) ^ (responseClass.hashCode() * 13);
    }
}
