package nielsen.metersdk.localvpn.util;

import android.util.Log;

/**
 * Reports errors of the VPN code. The crash reporting service is not part of this build, so a report
 * goes to the log as an error with its stack trace.
 */
public class CrashlyticsUtil {
    private static final CrashlyticsUtil instance = new CrashlyticsUtil();

    public static CrashlyticsUtil getInstance() {
        return instance;
    }

    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
