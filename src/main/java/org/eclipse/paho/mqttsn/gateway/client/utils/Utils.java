package org.eclipse.paho.mqttsn.gateway.client.utils;

import android.content.Context;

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
}
