package org.eclipse.paho.mqttsn.gateway.client.utils;

import android.content.Context;
import android.content.IntentFilter;

import nielsen.metersdk.utilities.NetworkUtil;

/**
 * Helpers of the gateway's client side.
 */
public class Utils {
    /**
     * Whether the device has a network that reaches the internet.
     */
    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.getInstance().isConnected(context);
    }

    /**
     * The actions of the gateway's local mesh broadcasts: a finder configuration applied and a meter
     * node authorized or denied by the back end.
     */
    public static IntentFilter createIntentFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_UPDATE");
        filter.addAction("NODE_AUTHORIZED_BY_PI");
        filter.addAction("NODE_DENIED_BY_PI");
        return filter;
    }
}
