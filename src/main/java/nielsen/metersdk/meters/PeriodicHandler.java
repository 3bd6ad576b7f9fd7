package nielsen.metersdk.meters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Runs an operation on the main thread every period while it runs. The subclass reads its period
 * and first delay in readConfigData; the first run after onStart waits what is left of the delay
 * since the last attempt, which the preference given to init keeps. Each run's time is handed
 * back once by operationSuccessful; after operationFailed the next period's run tries again.
 */
public abstract class PeriodicHandler {
    protected String m_Tag;
    protected Context m_Context;
    protected boolean m_Running;
    private String m_LastAttemptPref;
    private long m_Period;
    private long m_Delay;
    private long m_AttemptTime = -1;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final Runnable m_Operation = this::runOperation;

    protected void init(String tag, Context context, String lastAttemptPref) {
        m_Tag = tag;
        m_Context = context;
        m_LastAttemptPref = lastAttemptPref;
    }

    protected abstract void runOperationInternal();

    /**
     * Reads the period and delay; true when they changed while running.
     */
    protected abstract boolean readConfigData();

    protected void setPeriod(long period) {
        m_Period = period;
    }

    protected long getPeriod() {
        return m_Period;
    }

    protected void setDelay(long delay) {
        m_Delay = delay;
    }

    public synchronized void onStart() {
        readConfigData();
        m_Running = true;
        m_Handler.removeCallbacks(m_Operation);
        long now = System.currentTimeMillis();
        long lastAttempt = MeterSdkParams.getInstance().getLongPref(m_Context, m_LastAttemptPref, now);
        schedule(MeterSdk.getSelectedTime(m_Delay, now - lastAttempt, 0, 0, new StringBuilder()));
    }

    public synchronized void stop() {
        m_Running = false;
        m_Handler.removeCallbacks(m_Operation);
    }

    public synchronized void configHasChanged() {
        if (readConfigData()) {
            m_Handler.removeCallbacks(m_Operation);
            schedule(m_Delay);
        }
    }

    public synchronized void operationFailed() {
        FDL.d(m_Tag, "operationFailed");
        m_AttemptTime = -1;
    }

    /**
     * The time of the run that succeeded, or -1 when no run waits for its answer.
     */
    public synchronized long operationSuccessful() {
        long attemptTime = m_AttemptTime;
        m_AttemptTime = -1;
        return attemptTime;
    }

    private synchronized void runOperation() {
        if (!m_Running) {
            return;
        }
        m_AttemptTime = System.currentTimeMillis();
        MeterSdkParams.getInstance().putLongPref(m_Context, m_LastAttemptPref, m_AttemptTime);
        runOperationInternal();
        schedule(m_Period);
    }

    /**
     * A period of 0 runs nothing.
     */
    private void schedule(long delay) {
        if (m_Running && m_Period > 0) {
            m_Handler.postDelayed(m_Operation, delay);
        }
    }
}
