package nielsen.metersdk.models;

/**
 * Values shared by the events.
 */
public class EventConstants {
    private static final EventConstants instance = new EventConstants();

    public static EventConstants getInstance() {
        return instance;
    }
}
