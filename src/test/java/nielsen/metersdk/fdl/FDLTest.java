package nielsen.metersdk.fdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.exportLog;
import static testsupport.Helpers.logText;
import static testsupport.Helpers.unzip;
import static testsupport.Helpers.until;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.links.MultilanguageLink;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FDLTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server.start();
        // The app's start (its foreground service) is not what these tests look at.
        shadowOf(context).clearStartedServices();
        LinkUtils.getInstance().saveMultilanguageLinks(context, "server_post_debug_log_links",
                Collections.singletonList(new MultilanguageLink("en", true, server.url("/fdl").toString())));
        params.putBoolPref(context, EulaNames.getInstance().PREFERENCE_EULA_ACCEPTED, true);
    }

    @After
    public void tearDown() throws Exception {
        FDL.stopFDL();
        server.shutdown();
        FDLSendService.RETRY_TIMEOUT = 5 * 60 * 1000;
    }

    @Test
    public void logIsEncryptedRotatedAndExportedReadable() throws Exception {
        FDL.startFDL(context, 1, false);
        File log = new File(context.getFilesDir(), FDL.FDL_FILE_NAME);
        File rotated = new File(context.getFilesDir(), FDL.FDL_FILE_NAME + ".gz");
        // The log's thread is ready once it has opened the file.
        until(() -> log.length() > 0);
        FDL.d("NMS:Test", "first line");
        FDL.e("NMS:Test", "an error");
        until(() -> logText(context).contains("an error"));
        String raw = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertFalse(raw.contains("first line"));
        String text = new String(exportLog(context).get(FDL.FDL_FILE_NAME), StandardCharsets.UTF_8);
        assertTrue(text.contains("\tD\t<NMS:Test>\tfirst line\r\n"));
        assertTrue(text.contains("\tE\t<NMS:Test>\tan error\r\n"));

        // 128 KB is the limit: the older lines move into the rotated archive.
        String filler = new String(new char[1000]).replace('\0', 'x');
        for (int i = 0; i < 120; i++) {
            FDL.d("NMS:Test", i + filler);
        }
        FDL.d("NMS:Test", "last line");
        until(() -> rotated.exists() && logText(context).contains("last line")
                && !new File(context.getFilesDir(), FDL.FDL_FILE_NAME + ".bak").exists());
        Map<String, byte[]> export = exportLog(context);
        String current = new String(export.get(FDL.FDL_FILE_NAME), StandardCharsets.UTF_8);
        assertFalse(current.contains("first line"));
        assertTrue(current.contains("last line"));
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        new GZIPInputStream(new ByteArrayInputStream(export.get(FDL.FDL_FILE_NAME + ".gz"))).transferTo(old);
        assertTrue(old.toString("UTF-8").contains("first line"));
        assertTrue(log.length() < 256 * 1024);
    }

    private Map<String, byte[]> bundle(RecordedRequest request) throws Exception {
        return unzip(request.getBody().inputStream());
    }

    private void runService(Intent intent) {
        Robolectric.buildService(FDLSendService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void bundleIsPostedRetriedAndCappedPerDay() throws Exception {
        FDLSendService.RETRY_TIMEOUT = 10;
        params.putIntPref(context, "fdl_max_sends_per_day", 2, 0, 100);
        params.putStringPref(context, "panelist_id", "p1");
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(200));

        FDL.sendFDL(context, "user");
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals("user", started.getStringExtra(FDL.REASON_EXTRA));
        runService(started);

        RecordedRequest first = server.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest second = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals("POST", first.getMethod());
        assertTrue(first.getHeader("filename").matches("0123456789abcdef_\\d{17}_FDL_user\\.zip"));
        assertEquals("p1", first.getHeader("x-odm-panelist-id"));
        // The retry sends the whole bundle again.
        assertEquals(first.getBodySize(), second.getBodySize());
        Map<String, byte[]> entries = bundle(second);
        assertTrue(new String(entries.get("params.json"), StandardCharsets.UTF_8).contains("p1"));
        assertTrue(entries.containsKey("logcat.txt"));

        // Two sends today reach the cap of two: the next start posts nothing.
        FDL.sendFDL(context, "user");
        runService(shadowOf(context).getNextStartedService());
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void storeKeepsTheBundleInTheAppFiles() throws Exception {
        FDL.storeFDL(context, "feedback");
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(FDLSendService.STORE_ACTION, started.getAction());
        runService(started);
        File[] stored = new File[1];
        until(() -> {
            File[] files = context.getFilesDir().listFiles((dir, name) -> name.endsWith("_FDL_feedback.zip"));
            stored[0] = files != null && files.length == 1 ? files[0] : null;
            return stored[0] != null && !new File(context.getFilesDir(), "FDLTemp.zip").exists();
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unzip(Files.newInputStream(stored[0].toPath())).containsKey("params.json"));
        assertEquals(0, server.getRequestCount());
    }
}
