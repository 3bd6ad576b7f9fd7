package nielsen.metersdk.utilities;

/**
 * The readable types of the events by id.
 */
public class EMMEventTypes {
    // EventBrowser's id: a page that an app opened, recorded in emm_browser.
    public static final int BROWSER = 100;

    public static String getEventType(int id) {
        switch (id) {
            case BROWSER:
                return "browser";
            default:
                return "unknown";
        }
    }
}
