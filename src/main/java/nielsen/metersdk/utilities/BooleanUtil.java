package nielsen.metersdk.utilities;

/**
 * The texts that stored booleans and reported states take.
 */
public class BooleanUtil {
    private static final BooleanUtil instance = new BooleanUtil();

    public final String TRUE_STRING = "true";
    public final String FALSE_STRING = "false";
    public final String ON = PermissionsUtility.PermissionState.ON;
    public final String OFF = PermissionsUtility.PermissionState.OFF;
    public final String ALLOWED = PermissionsUtility.PermissionState.ALLOWED;
    public final String DENIED = PermissionsUtility.PermissionState.DENIED;
    public final String TRUE = PermissionsUtility.PermissionState.TRUE;
    public final String FALSE = PermissionsUtility.PermissionState.FALSE;
    public final String ZERO = "0";
    // The values of the app_login_state preference.
    public final String LOGGED_IN = "logged_in";
    public final String LOGGED_OUT = "logged_out";

    public static BooleanUtil getInstance() {
        return instance;
    }

    public boolean toBoolean(String value) {
        return TRUE_STRING.equalsIgnoreCase(value);
    }
}
