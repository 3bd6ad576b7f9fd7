package nielsen.metersdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.schema.MeterSdkSchema;

@RunWith(RobolectricTestRunner.class)
public class MeterSdkParamsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        params.registerOnParamChangeListener(new OnMeterSdkParamChangeListener() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public void onChanged(String value) {
                changes.add(value);
            }

            @Override
            public void onError(String error) {
                changes.add("error " + error);
            }
        });
    }

    @Test
    public void typedValuesAreStoredEncryptedAndListenersHear() {
        assertFalse(params.putStringPref(context, "panelist_id", "P-4711"));
        assertFalse(params.putIntPref(context, "retry_count", 7));
        assertFalse(params.putLongPref(context, "heartbeat_interval", 3600000L));
        assertFalse(params.putBoolPref(context, "diagnostic_mode", true));
        params.setParamValuesKeepOrder(context, "find_a_meter", Arrays.asList("b", "a", "b"));

        assertEquals("P-4711", params.getStringPref(context, "panelist_id"));
        assertEquals(7, params.getIntPref(context, "retry_count"));
        assertEquals(3600000L, params.getLongPref(context, "heartbeat_interval"));
        assertTrue(params.getBoolPref(context, "diagnostic_mode"));
        assertEquals(Arrays.asList("b", "a", "b"), params.getParamValuesKeepOrder(context, "find_a_meter"));
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("params", Context.MODE_PRIVATE).getAll().entrySet()) {
            assertFalse(entry.getKey(), entry.getKey().contains("panelist") || entry.getKey().contains("retry"));
            assertFalse(String.valueOf(entry.getValue()).contains("P-4711"));
        }

        params.delete(context, "panelist_id");
        assertNull(params.getStringPref(context, "panelist_id"));
        assertEquals(Arrays.asList("panelist_id", "retry_count", "heartbeat_interval", "diagnostic_mode", "panelist_id"), changes);
    }

    @Test
    public void setParamIsCheckedAgainstTheSchema() {
        MeterSdkSchema.getInstance().initSchemas(context);

        assertFalse(params.verifyTagValue(context, "fdl_max_sends_per_day", "5"));
        assertEquals(5, params.getIntPref(context, "fdl_max_sends_per_day"));
        // Refused: not a number, or below the schema's minimum. The stored value stays.
        assertTrue(params.verifyTagValue(context, "fdl_max_sends_per_day", "five"));
        assertTrue(params.verifyTagValue(context, "fdl_max_sends_per_day", "-1"));
        assertEquals(5, params.getIntPref(context, "fdl_max_sends_per_day"));

        assertFalse(params.verifyTagValue(context, "heartbeat_interval", "86400000"));
        assertEquals(86400000L, params.getLongPref(context, "heartbeat_interval"));
        assertTrue(params.verifyTagValue(context, "heartbeat_interval", "daily"));
        assertEquals(86400000L, params.getLongPref(context, "heartbeat_interval"));

        assertFalse(params.verifyTagValue(context, "diagnostic_mode", "true"));
        assertTrue(params.getBoolPref(context, "diagnostic_mode", false));
        assertFalse(params.verifyTagValue(context, "fdl_email_to", "someone@example.com"));
        assertEquals("someone@example.com", params.getStringPref(context, "fdl_email_to"));
        // A null value deletes the parameter.
        assertFalse(params.verifyTagValue(context, "fdl_email_to", null));
        assertNull(params.getStringPref(context, "fdl_email_to"));
    }
}
