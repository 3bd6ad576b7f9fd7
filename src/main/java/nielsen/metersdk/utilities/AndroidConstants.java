package nielsen.metersdk.utilities;

/**
 * Android values shared by the meter SDK's classes.
 */
public class AndroidConstants {
    private static final AndroidConstants instance = new AndroidConstants();

    public static AndroidConstants getInstance() {
        return instance;
    }
}
