package nielsen.metersdk.utilities;

/**
 * The readable types of the events by id.
 */
public class EMMEventTypes {
    // EventBrowser's id: a page that an app opened, recorded in emm_browser.
    public static final int BROWSER = 100;
    // EventMeterState's id: the collection started or stopped, recorded in events.
    public static final int METER_STATE = 101;

    public static String getEventType(int id) {
        switch (id) {
            case BROWSER:
                return "browser";
            case METER_STATE:
                return "meter_state";
            default:
                return "unknown";
        }
    }
}
