package nielsen.metersdk.utilities;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Android values shared by the meter SDK's classes.
 */
public class AndroidConstants {
    private static final AndroidConstants instance = new AndroidConstants();

    // The names of the lifecycle callbacks, as the activities log them.
    public final String onCreate = "onCreate";
    public final String onStart = "onStart";
    public final String onResume = "onResume";
    public final String onPause = "onPause";
    public final String onStop = "onStop";
    public final String onDestroy = "onDestroy";
    public final String onBackPressed = "onBackPressed";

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
