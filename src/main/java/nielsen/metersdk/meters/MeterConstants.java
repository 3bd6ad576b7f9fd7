package nielsen.metersdk.meters;

import android.content.Context;

import java.util.Map;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Values shared by the meters: the parameter that turns each meter off.
 */
public class MeterConstants {
    private static final MeterConstants instance = new MeterConstants();

    private final Map<String, String> disableParams = Map.of(AppsODMeter.TAG, "disable_apps_od");

    public static MeterConstants getInstance() {
        return instance;
    }

    /**
     * Whether the parameter that turns off the meter with this tag is set.
     */
    public boolean isDisabled(Context context, String meterTag) {
        String param = disableParams.get(meterTag);
        return param != null && MeterSdkParams.getInstance().getBoolPref(context, param, false);
    }
}
