package nielsen.metersdk.localvpn.util;

/**
 * Log labels for caught exceptions.
 */
public class ExceptionUtil {
    private static final ExceptionUtil instance = new ExceptionUtil();

    public static ExceptionUtil getInstance() {
        return instance;
    }

    public final String EXCEPTION = "Exception";
    public final String INTERRUPTED_EXCEPTION = "InterruptedException";
}
