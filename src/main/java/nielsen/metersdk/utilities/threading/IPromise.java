/*
 * Write side of a one-shot result: the set and trySet methods settle it as a value, a cancellation
 * or an exception, and getFuture returns a Future that reads it.
 */
package nielsen.metersdk.utilities.threading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Future;

public interface IPromise<T> {

    void setResult(@Nullable T result);
    boolean trySetResult(@Nullable T result);

    void setCancelled();
    boolean trySetCancelled();

    void setException(@NonNull Exception exception);
    boolean trySetException(@NonNull Exception exception);
    Future<T> getFuture();
}
