package nielsen.metersdk.models;

import android.content.Context;
import android.os.Handler;

import nielsen.metersdk.fdl.FDL;

/**
 * A meter: start() and stop() run its onStart() and onStop() once each, on the handler given, or on
 * the caller's thread when it is null.
 */
public abstract class Meter {
    protected final String m_Tag;
    protected final Context m_Context;
    private final Handler m_Handler;
    private boolean m_Running;

    protected Meter(String tag, Context context, Handler handler) {
        m_Tag = tag;
        m_Context = context;
        m_Handler = handler;
    }

    public synchronized void start() {
        if (!m_Running) {
            m_Running = true;
            run(this::onStart);
        }
    }

    public synchronized void stop() {
        if (m_Running) {
            m_Running = false;
            run(this::onStop);
        }
    }

    public synchronized boolean isRunning() {
        return m_Running;
    }

    private void run(Runnable runnable) {
        if (m_Handler == null) {
            runnable.run();
        } else {
            m_Handler.post(runnable);
        }
    }

    protected void onStart() {
        FDL.d(m_Tag, "onStart");
    }

    protected void onStop() {
        FDL.d(m_Tag, "onStop");
    }

    protected void onConfigurationChanged() {
        FDL.d(m_Tag, "onConfigurationChanged");
    }
}
