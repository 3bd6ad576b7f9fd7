package nielsen.metersdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import nielsen.metersdk.fdl.FDL;

/**
 * Connects the VPN without asking the user as soon as a network is available, once per enable.
 */
public class QuietlyConnectVpnWhenNetworkAvailable {
    private static final String TAG = "NMS:QuietlyConnectVpn";

    private ConnectivityManager.NetworkCallback networkCallback;

    public synchronized void enable(Context context) {
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                synchronized (QuietlyConnectVpnWhenNetworkAvailable.this) {
                    if (networkCallback != this) {
                        return;
                    }
                    networkCallback = null;
                }
                connectivityManager.unregisterNetworkCallback(this);
                Vpn vpn = MeterSdk.getVpn();
                FDL.d(TAG, "network available, connected: " + (vpn != null && vpn.connectQuietly()));
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }
}
