/*
 * One-argument callback that returns a value and may throw any exception.
 */
package nielsen.metersdk.utilities.threading;

public interface ICallable<TArg, TResponse> {
    TResponse call(TArg arg) throws Exception;
}
