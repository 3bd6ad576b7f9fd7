/*
 * Owns the cancellation state that its tokens read. Listeners added through register are kept
 * until cancel() first runs. cancel() flips the flag, copies and clears the list under the lock,
 * then notifies the copies outside it. A source made with makeChildOf registers its own cancel()
 * on the parent token, so cancelling the parent cascades to the child; the public constructor uses
 * NONE, so that source has no parent.
 */
package nielsen.metersdk.utilities.threading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class CancellationTokenSource {

    private final ArrayList<OnCancelListener> listeners = new ArrayList<>();
    private boolean isCancelled = false;
    private final Object lock = new Object();
    private final CancellationToken parentToken;

    private CancellationTokenSource(@NonNull CancellationToken parentToken) {
        this.parentToken = parentToken;
        parentToken.register(new Runnable() {
            @Override
            public void run() {
                CancellationTokenSource.this.cancel();
            }
        });
    }

    public CancellationTokenSource() {
        this(CancellationToken.NONE);
    }

    public static CancellationTokenSource makeChildOf(@NonNull CancellationToken parentToken) {
        return new CancellationTokenSource(parentToken);
    }

    public CancellationToken getToken() {
        return new CancellationToken(this);
    }

    /**
     * Returns false once cancelled so the caller fires its callback itself; the check and the add
     * share the lock, so no listener can slip in after the snapshot and be missed.
     */
    boolean register(OnCancelListener listener) {
        synchronized (lock) {
            if(isCancelled)
                return false;
            listeners.add(listener);
            return true;
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return isCancelled;
        }
    }

    public void cancel() {
        final OnCancelListener[] observers;
        synchronized(lock) {
            if(isCancelled)
                return;
            isCancelled = true;
            observers = listeners.toArray(new OnCancelListener[0]);
            listeners.clear();
        }
        // Listeners run outside the lock, so a callback may call register or isCancelled on this
        // source without deadlock; a register at that point returns false and fires immediately.
        final int len = observers.length;
        for(int i = 0; i < len; ++i) {
            observers[i].onCancel();
        }
    }

    @Override
    public int hashCode() {
        return parentToken.hashCode() * 7;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return this == obj;
    }

    interface OnCancelListener {
        void onCancel();
    }
}
