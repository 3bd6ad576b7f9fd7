package nielsen.metersdk.networkops.retrofit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.until;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.utilities.MeterSdkParams;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RetroFitServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MockWebServer server = new MockWebServer();
    private final RetroFitServices retroFitServices = new RetroFitServices();
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
    private final SurveysResponseListener listener = new SurveysResponseListener() {
        @Override
        public void onSuccess(String json) {
            answers.add(json);
        }

        @Override
        public void onFailure() {
            answers.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The next answer, which comes on the main thread. */
    private String answer() throws InterruptedException {
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return answers.poll();
    }

    @Test
    public void countryIsLookedUpAtTheStoredLink() throws Exception {
        params.putStringPref(context, "get_country_ISO", server.url("/geo/country").toString());
        server.enqueue(new MockResponse().setBody("DK\n"));
        retroFitServices.getCountryISO(context, "get_country_ISO");
        assertEquals("/geo/country", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return "DK".equals(params.getStringPref(context, "x-odm-country-code"));
        });
    }

    @Test
    public void surveysComeFromTheSurveyLink() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"surveys\":[]}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        String link = server.url("/api/").toString();
        retroFitServices.getSurveys(link, Map.of("x-odm-panelist-id", "p1"), listener);
        assertEquals("{\"surveys\":[]}", answer());
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/emm/surveydetails", request.getPath());
        assertEquals("p1", request.getHeader("x-odm-panelist-id"));
        retroFitServices.getSurveys(link, Map.of(), listener);
        assertEquals("failure", answer());
        // A link that is not a base URL is a failure too.
        retroFitServices.getSurveys(null, Map.of(), listener);
        assertEquals("failure", answer());
    }
}
