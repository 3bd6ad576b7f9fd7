package com.torvetia.meter.utilities;

import android.content.Context;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The panel web app's (MAF) session: active while the web app's login state is logged in.
 */
public class MAFSessionUtil {

    private static final MAFSessionUtil instance = new MAFSessionUtil();

    public static MAFSessionUtil getInstance() {
        return instance;
    }

    public boolean isMAFSessionActive(Context context) {
        return "logged_in".equals(MeterSdkParams.getInstance().getStringPref(context, "app_login_state"));
    }
}
