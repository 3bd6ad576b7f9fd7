package nielsen.metersdk.utilities;

import android.content.Context;

/**
 * Whether the user has accepted the EULA.
 */
public class SimpleEulaUtil {
    private static final SimpleEulaUtil instance = new SimpleEulaUtil();

    public static SimpleEulaUtil getInstance() {
        return instance;
    }

    public boolean isEulaAccepted(Context context) {
        return MeterSdkParams.getInstance().getBoolPref(context, EulaNames.getInstance().PREFERENCE_EULA_ACCEPTED, false);
    }

    public boolean isEulaRejected(Context context) {
        return MeterSdkParams.getInstance().getBoolPref(context, EulaNames.getInstance().PREFERENCE_EULA_REFUSED, false);
    }
}
