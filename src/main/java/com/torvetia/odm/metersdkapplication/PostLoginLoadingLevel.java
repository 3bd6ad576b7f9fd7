package com.torvetia.odm.metersdkapplication;

import android.content.Context;

import com.torvetia.meter.MeterSdkWrapper;

/**
 * The level added once the panelist has signed in (POST_LOGIN_LOADING_LEVEL, or at start when the EULA
 * is already accepted): it is handed the service's last start command.
 */
public class PostLoginLoadingLevel extends LoadingLevel {

    public PostLoginLoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
        super(context, meterSdkWrapper);
    }
}
