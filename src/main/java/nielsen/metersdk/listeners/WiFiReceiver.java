package nielsen.metersdk.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import nielsen.metersdk.fdl.FDL;

/**
 * Records each change of the Wi-Fi network's state in the diagnostic log.
 */
public class WiFiReceiver extends BroadcastReceiver {
    private static final String TAG = "NMS:WiFiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            FDL.d(TAG, "Wi-Fi " + networkInfo.getState() + " " + networkInfo.getExtraInfo());
        }
    }
}
