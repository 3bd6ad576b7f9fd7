package nielsen.metersdk.meters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import nielsen.metersdk.utilities.MeterSdkParams;

@RunWith(RobolectricTestRunner.class)
public class PeriodicHandlerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** As the heartbeat does: the period from a parameter, the first run one period in. */
    private final class Pulse extends PeriodicHandler {
        int runs;

        Pulse() {
            init("NMS:Pulse", context, "pulse_last_attempt_time");
        }

        @Override
        protected void runOperationInternal() {
            runs++;
        }

        @Override
        protected boolean readConfigData() {
            long previous = getPeriod();
            setPeriod(MeterSdkParams.getInstance().getLongPref(context, "pulse_interval", 0L));
            setDelay(getPeriod());
            return m_Running && previous != getPeriod();
        }
    }

    @Test
    public void operationRunsEveryPeriodResumingAfterTheLastAttempt() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MeterSdkParams params = MeterSdkParams.getInstance();
        params.putLongPref(context, "pulse_interval", 60000L);
        params.putLongPref(context, "pulse_last_attempt_time", System.currentTimeMillis() - 50000);
        Pulse pulse = new Pulse();
        pulse.onStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, pulse.runs);
        long attempt = pulse.operationSuccessful();
        assertEquals(params.getLongPref(context, "pulse_last_attempt_time", 0L), attempt);
        assertEquals(-1, pulse.operationSuccessful());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, pulse.runs);

        // A new period takes effect at once; a stopped handler runs nothing.
        params.putLongPref(context, "pulse_interval", 10000L);
        pulse.configHasChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(5, pulse.runs);
        pulse.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(5, pulse.runs);
    }
}
