package com.torvetia.odm.metersdkapplication;

import android.content.Context;

import com.torvetia.meter.MeterSdkWrapper;

/**
 * The level added once the EULA is accepted (POST_EULA_LOADING_LEVEL), when the meter runs fully.
 */
public class PostEulaLoadingLevel extends LoadingLevel {

    public PostEulaLoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
        super(context, meterSdkWrapper);
    }
}
