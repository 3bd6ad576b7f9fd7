package nielsen.metersdk.localvpn.util;

/**
 * Labels of the lock logging lines.
 */
public class AndroidConstants {
    private static final AndroidConstants instance = new AndroidConstants();

    public static AndroidConstants getInstance() {
        return instance;
    }

    public final String START = "start";
    public final String STOP = "stop";
}
