package nielsen.metersdk.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import nielsen.metersdk.fdl.FDL;

/**
 * Starts activities from any context.
 */
public class ActivityUtil {
    private static final String TAG = "ActivityUtil";
    private static final ActivityUtil instance = new ActivityUtil();

    public static ActivityUtil getInstance() {
        return instance;
    }

    /**
     * Returns true when the activity was started, false when none handles the intent.
     */
    public boolean launchActivity(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            FDL.e(TAG, "Exception", e);
            return false;
        }
    }
}
