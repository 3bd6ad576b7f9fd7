package nielsen.metersdk.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.Promise;
import nielsen.metersdk.utilities.threading.ThreadUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void localeAndCountryCode() {
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        assertEquals(new Locale("it", "IT"), localeUtils.getCurrentLocale(context));
        assertEquals("IT", localeUtils.getDetectedCountry(context));
        assertNull(localeUtils.getCountryCode(context));

        MeterSdkParams params = MeterSdkParams.getInstance();
        params.putStringPref(context, "x-odm-country-code", "it");
        assertEquals("39", localeUtils.getCountryCode(context));
        params.putStringPref(context, "x-odm-country-code", "FR");
        assertEquals("FR", localeUtils.getCountryCode(context));
        params.putBoolPref(context, "companion_mode", true);
        assertEquals("1", localeUtils.getCountryCode(context));
        assertTrue(localeUtils.isEMM("IT"));
        assertTrue(localeUtils.isITAM("SE"));
        assertFalse(localeUtils.isEMM("SE"));
    }

    @Test
    public void timeCycles() {
        TimeUtils timeUtils = TimeUtils.getInstance();
        assertEquals("13-14", timeUtils.getCycle(14));
        assertEquals("23-24", timeUtils.getCycle(0));
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        assertEquals("6-7", timeUtils.getCycle(calendar));
        assertEquals("", timeUtils.getCycle(24));
        long start = timeUtils.getStartOfDayInMillis();
        assertEquals(TimeUtils.ONE_DAY_IN_MS, timeUtils.getNextStartOfDayInMillis() - start, TimeUtils.ONE_HOUR_IN_MS);
    }

    @Test
    public void pendingDataFileIsWrittenGzippedAndFound() throws Exception {
        Utility utility = Utility.getInstance();
        assertNull(utility.getPendingDataFile(context));
        assertTrue(Utility.createFile(context, "{\"events\":[1,2]}", "set_b", ".json", true));
        assertTrue(Utility.createFile(context, "{\"events\":[3]}", "set_a", ".json", true));

        String[] pending = utility.getPendingDataFile(context);
        assertEquals("set_a.json.gz", pending[1]);
        File chimera = new File(context.getFilesDir(), "Chimera");
        assertEquals(new File(chimera, "set_a.json.gz").getPath(), pending[0]);
        assertArrayEquals(new String[]{"set_a.json.gz", "set_b.json.gz"}, sorted(chimera.list()));
        try (InputStream in = new GZIPInputStream(new FileInputStream(pending[0]))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertEquals("{\"events\":[3]}", out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    private static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void futuresChainAndTimeOut() throws Exception {
        Future<Integer> sum = ThreadUtils.then(ThreadUtils.callInBackground(() -> 20), (ICallable<Integer, Integer>) value -> value + 22);
        assertEquals(Integer.valueOf(42), sum.get(5, TimeUnit.SECONDS));

        Promise<String> promise = new Promise<>();
        assertThrows(TimeoutException.class, () -> promise.getFuture().get(0, TimeUnit.MILLISECONDS));
        assertThrows(TimeoutException.class, () -> ThreadUtils.allOf(new Promise<String>().getFuture()).get(0, TimeUnit.MILLISECONDS));
        promise.setException(new IllegalStateException("failed"));
        try {
            promise.getFuture().get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
