package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import nielsen.metersdk.fdl.FDL;

/**
 * The screen size class of the device.
 */
public class DisplayMetricsUtil {
    @NonNull
    private static final DisplayMetricsUtil instance = new DisplayMetricsUtil();

    @NonNull
    private final String LOG_TAG = "NMS:DisplayMetricsUtil";

    public DisplayMetricsUtil() {
    }

    @NonNull
    public static DisplayMetricsUtil getInstance() {
        return instance;
    }

    /**
     * True when the screen is in the small size class (about 426 x 320 dp or less). The result is
     * logged.
     */
    public boolean isScreenSmall(@NonNull final Activity activity) {
        final int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final boolean small = screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL;
        FDL.d(LOG_TAG, "isScreenSmall: " + small);
        return small;
    }
}
