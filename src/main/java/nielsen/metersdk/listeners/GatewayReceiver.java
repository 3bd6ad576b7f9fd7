package nielsen.metersdk.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.TimeUtils;

/**
 * Keeps the gateway's health for the heartbeat: the last status that the gateway broadcast, and
 * when it was last good (broker connected, Bluetooth scan good) and last bad. The charging
 * events change only the status.
 */
public class GatewayReceiver extends BroadcastReceiver {
    private static final String TAG = "NMS:GatewayReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("com.torvetia.mqttsn.healthstatus");
        if (status == null) {
            return;
        }
        FDL.d(TAG, "Gateway health: " + status);
        MeterSdkNames names = MeterSdkNames.getInstance();
        MeterSdkParams params = MeterSdkParams.getInstance();
        params.putStringPref(context, names.GW_HEALTH_STATUS, status);
        String now = TimeUtils.get3339DateFormatString(System.currentTimeMillis());
        if (status.equals("BKCONNECT") || status.equals("BTSCAN_GOOD")) {
            params.putStringPref(context, names.GW_HEALTH_GOOD_TIMESTAMP, now);
        } else if (!status.endsWith("CHARGE")) {
            params.putStringPref(context, names.GW_HEALTH_BAD_TIMESTAMP, now);
        }
    }
}
