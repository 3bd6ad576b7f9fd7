package nielsen.metersdk.utilities;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Android values shared by the meter SDK's classes.
 */
public class AndroidConstants {
    private static final AndroidConstants instance = new AndroidConstants();

    public static AndroidConstants getInstance() {
        return instance;
    }

    /**
     * Starts a service that goes to the foreground.
     */
    public void startService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
