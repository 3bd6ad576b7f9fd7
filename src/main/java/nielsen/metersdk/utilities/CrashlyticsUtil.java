package nielsen.metersdk.utilities;

import android.content.Context;
import android.util.Log;

/**
 * Reports errors and failed requests. No crash-reporting service is part of this build, so the
 * reports go to the system log.
 */
public class CrashlyticsUtil {
    private static final CrashlyticsUtil instance = new CrashlyticsUtil();

    public static CrashlyticsUtil getInstance() {
        return instance;
    }

    public void onCreate(Context context) {
    }

    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Reports an error without writing it to the diagnostic log again (FDL.e calls this).
     */
    public void e2(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Reports a failed server request.
     */
    public void log(Context context, String tag, String event, String username, int commandId, String method,
                    String url, int responseCode, Throwable throwable) {
        Log.e(tag, event + " user: " + username + " command: " + commandId + " " + method + " url: " + url
                + " response: " + responseCode, throwable);
    }

    /**
     * Reports a failed server request, its response code labelled by responses.
     */
    public void log(Context context, String tag, String event, String username, int commandId, String method,
                    String url, int responseCode, Responses responses, Throwable throwable) {
        log(context, tag, event, username, commandId, method, url + " " + responses.PLV_RESPONSES.get(responseCode),
                responseCode, throwable);
    }

    public void logCustom(String event) {
        Log.i("NMS:CrashlyticsUtil", event);
    }
}
