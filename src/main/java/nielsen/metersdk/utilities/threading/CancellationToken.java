/*
 * A read-only view of a CancellationTokenSource that lets callers poll for cancellation or
 * register callbacks the source fires when cancel() runs. Each register overload wraps its
 * callback in an adapter that the source stores as a listener, and the adapter fires at once if
 * the source is already cancelled. With a Looper the callback is posted to that looper's thread
 * through a Handler. Without one it runs synchronously, on the thread that cancels the source or
 * on the registering thread when the source was already cancelled.
 */
package nielsen.metersdk.utilities.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public final class CancellationToken {
    /**
     * Shared token with no source: isCancelled() is always false and every register call does
     * nothing.
     */
    public static final CancellationToken NONE = new CancellationToken();

    public final CancellationTokenSource cts;

    private CancellationToken() {
        cts = null;
    }

    CancellationToken(@NonNull CancellationTokenSource cts) {
        this.cts = cts;
    }

    public boolean isCancelled() {
        return cts != null && cts.isCancelled();
    }

    public void throwIfCancelled() {
        if(isCancelled())
            throw new CancellationException();
    }

    public void register(@NonNull Runnable onCancel) {
        register(onCancel, null);
    }

    public void register(@NonNull Runnable onCancel, @Nullable Looper callOn) {
        if(cts != null) {
            new RunnableAdapter(onCancel, callOn).register(cts);
        }
    }

    public <T> void register(@NonNull ICallable<T, Void> onCancel, T state) {
        register(onCancel, state, null);
    }

    public <T> void register(@NonNull ICallable<T, Void> onCancel, T state, @Nullable Looper callOn) {
        if(cts != null) {
            new CallableAdapter<>(onCancel, state, callOn).register(cts);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Tokens are equal when they wrap the same source, because the source's equals is
        // identity; two tokens with a null source also compare equal.
        if(!(obj instanceof CancellationToken))
            return false;
        CancellationToken other = (CancellationToken)obj;
        return Objects.equals(cts, other.cts);
    }

    @Override
    public int hashCode() {
        // A token without a source hashes to 1, otherwise to 1 XOR (source hash * 5), so equal
        // tokens, which share one source, hash alike.
        int result = 1;
        if(cts != null)
            result ^= cts.hashCode() * 5;
        return result;
    }

    private static final class CallableAdapter<T> extends RunnableAdapter {

        public CallableAdapter(@NonNull ICallable<T, Void> onCancel, @Nullable T state, @Nullable Looper callOn) {
            super(new Runnable() {
                @Override
                public void run() {
                    // Exceptions from the callback are printed and swallowed here, so they do not
                    // escape into the source's cancel loop or the handler's thread.
                    try {
                        onCancel.call(state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, callOn);
        }
    }

    private static class RunnableAdapter extends CancellationAdapter {
        private final Runnable runnable;
        public RunnableAdapter(@NonNull Runnable runnable, @Nullable Looper callOn) {
            super(callOn);
            this.runnable = runnable;
        }

        @Override
        protected final void onCancel(@Nullable Handler callOn) {
            // No looper was given, so the callback runs inline on the thread that triggered the
            // cancellation.
            if(callOn == null) {
                runnable.run();
            } else {
                callOn.post(runnable);
            }
        }
    }

    private static abstract class CancellationAdapter implements CancellationTokenSource.OnCancelListener {

        private final Handler handler;

        protected CancellationAdapter(@Nullable Looper callOn) {
            // The Handler is built once per registration, and a later cancellation posts through
            // it to the chosen looper.
            this.handler = callOn == null ? null : new Handler(callOn);
        }

        public void register(@NonNull CancellationTokenSource cts) {
            // Source already cancelled: fire the callback right away
            if(!cts.register(this))
                onCancel();
        }

        public final void onCancel() {
            onCancel(handler);
        }

        protected abstract void onCancel(@Nullable Handler callOn);
    }
}
