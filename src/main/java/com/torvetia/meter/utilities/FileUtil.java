package com.torvetia.meter.utilities;

import android.content.Context;

import nielsen.metersdk.utilities.StreamUtil;

/**
 * Reads the app's raw resources.
 */
public class FileUtil {

    private static final FileUtil instance = new FileUtil();

    public static FileUtil getInstance() {
        return instance;
    }

    /**
     * The raw resource's text (its lines joined).
     */
    public String getData(Context context, int rawResId) {
        return StreamUtil.getInstance().convertStreamToString(context.getResources().openRawResource(rawResId));
    }
}
