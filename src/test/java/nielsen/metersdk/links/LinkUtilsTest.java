package nielsen.metersdk.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class LinkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LinkUtils linkUtils = LinkUtils.getInstance();

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        linkUtils.saveMultilanguageLinks(context, "server_post_log_links", Arrays.asList(
                new MultilanguageLink("en", true, "https://en.example/log"),
                new MultilanguageLink("fr", false, "https://fr.example/log"),
                new MultilanguageLink("es_MX", false, "https://mx.example/log")));
    }

    @Test
    public void linkIsChosenByLocale() {
        assertEquals("https://fr.example/log", linkUtils.selectLink(context, "server_post_log_links", true));
        assertEquals("https://mx.example/log", linkUtils.selectLink(context, "server_post_log_links", new Locale("es", "MX"), true));
        assertEquals("https://en.example/log", linkUtils.selectLink(context, "server_post_log_links", Locale.GERMANY, true));
        assertNull(linkUtils.selectLink(context, "server_post_log_links", Locale.GERMANY, false));
        assertNull(linkUtils.selectLink(context, "unknown_links", true));
    }
}
