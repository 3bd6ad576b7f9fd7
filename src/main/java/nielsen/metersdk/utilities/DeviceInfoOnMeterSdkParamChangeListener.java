package nielsen.metersdk.utilities;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;

/**
 * Records in the diagnostic log each parameter change of the device deviceId.
 */
public class DeviceInfoOnMeterSdkParamChangeListener implements OnMeterSdkParamChangeListener {
    private static final String TAG = "NMS:DeviceInfoOnMeterSdkParamChangeListener";
    private final Context context;
    private final String deviceId;

    public DeviceInfoOnMeterSdkParamChangeListener(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onChanged(String name) {
        FDL.d(TAG, "device " + deviceId + ": " + name + " = " + MeterSdkParams.getInstance().getStringPref(context, name));
    }

    @Override
    public void onError(String error) {
        FDL.w(TAG, "device " + deviceId + ": error " + error);
    }
}
