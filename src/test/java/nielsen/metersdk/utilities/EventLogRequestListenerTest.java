package nielsen.metersdk.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Helpers.registerForUploads;
import static testsupport.Helpers.until;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.networkops.EventLogResponseVisitorBuilder;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventLogRequestListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final byte[] data = {31, -117, 8, 0, 1, 2, 3};
    private File pending;

    /** The listener as the collector makes it, with its token and retry events recorded. */
    private final EventLogRequestListener listener = new EventLogRequestListener(context, "key",
            new EventLogResponseVisitorBuilder()) {
        @Override
        public void onInvalidToken() {
            events.add(ON_INVALID_TOKEN);
            super.onInvalidToken();
        }

        @Override
        public void onExpiredToken() {
            events.add(ON_EXPIRED_TOKEN);
            super.onExpiredToken();
        }

        @Override
        public void onRetriesExpired(String e, int onTokenFetchedBehavior) {
            events.add(ON_RETRIES_EXPIRED);
            super.onRetriesExpired(e, onTokenFetchedBehavior);
        }

        @Override
        public void onNoFilesAvailable() {
            events.add("none");
        }
    };

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server.start();
        registerForUploads(context, server.url("/log").toString());
        pending = new File(context.getFilesDir(), "Chimera/a_part_1.json.gz");
        pending.getParentFile().mkdirs();
        Files.write(pending.toPath(), data);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void await(int count) throws InterruptedException {
        until(() -> events.size() >= count, 10000, () -> Thread.sleep(20), () -> "timed out: " + events);
    }

    @Test
    public void pendingFileIsPostedWithTheTokenAndRemovedOn200() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        listener.sendFileIfPresent();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("token-1", request.getHeader("x-odm-authorization-token"));
        assertEquals("a_part_1.json.gz", request.getHeader("filename"));
        assertArrayEquals(data, request.getBody().readByteArray());
        // Once the file is gone the listener looks for the next one.
        await(1);
        assertEquals("none", events.get(0));
        assertFalse(pending.exists());
    }

    @Test
    public void refusedTokensGoToTheTokenHandling() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(403));
        listener.sendFileIfPresent();
        await(1);
        listener.sendFileIfPresent();
        await(2);
        assertEquals(List.of(listener.ON_INVALID_TOKEN, listener.ON_EXPIRED_TOKEN), events);
        assertTrue(pending.exists());

        // Without a stored token nothing is sent.
        MeterSdkPreferences.putLong(context, MeterSdkPreferences.PK_ACCESS_TOKEN_TIME_OUT, 0);
        listener.sendFileIfPresent();
        await(3);
        assertEquals(listener.ON_EXPIRED_TOKEN, events.get(2));
        assertEquals(2, server.getRequestCount());

        // Nor while the device is not registered.
        params.putBoolPref(context, "is_registered", false);
        listener.sendFileIfPresent();
        Thread.sleep(300);
        assertEquals(2, server.getRequestCount());
        assertEquals(3, events.size());
    }

    @Test
    public void otherAnswersAndErrorsAreRetriedOnceAtTheLastBehavior() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(503));
        listener.retrySending(0, 0);
        await(1);
        assertEquals(listener.ON_RETRIES_EXPIRED, events.get(0));
        assertEquals(2, server.getRequestCount());
        assertTrue(pending.exists());

        // A request that fails is retried the same way, and the collector records the error.
        server.shutdown();
        listener.retrySending(-1, 2);
        await(2);
        assertEquals(listener.ON_RETRIES_EXPIRED, events.get(1));
        assertTrue(params.getStringPref(context, "last_error").contains("onnect"));
    }
}
