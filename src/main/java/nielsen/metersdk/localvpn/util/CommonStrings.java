package nielsen.metersdk.localvpn.util;

/**
 * Common texts of the VPN's log lines.
 */
public class CommonStrings {
    private static final CommonStrings instance = new CommonStrings();

    public static CommonStrings getInstance() {
        return instance;
    }

    public final String ERROR_MESSAGE = " error message: ";
}
