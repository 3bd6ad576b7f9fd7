package com.torvetia.odm.utilities;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.File;

import nielsen.metersdk.fdl.FDL;

/**
 * Tells whether the app runs as a clone inside another app (an app cloner or "parallel" app that
 * hosts copies of other apps), which keeps the copy's files under its own data directory.
 */
public class CloneDetectionUtil {
    @NonNull
    private static final CloneDetectionUtil instance = new CloneDetectionUtil();

    @NonNull
    private final String LOG_TAG = "NMS:CloneDetectionUtil";

    public CloneDetectionUtil() {
    }

    @NonNull
    public static CloneDetectionUtil getInstance() {
        return instance;
    }

    /**
     * True when the app's files directory lies inside another app's data directory, that is when
     * a path segment before the app's own directory is another package name, or when the path
     * does not hold the app's package at all.
     */
    public boolean detectClone(@NonNull final Activity activity) {
        final String packageName = activity.getPackageName();
        final String path = activity.getFilesDir().getAbsolutePath();
        final int own = path.indexOf(packageName);
        final boolean clone = own < 0 || path.substring(0, own).matches(".*/[A-Za-z]\\w*(\\.[A-Za-z]\\w*)+/.*");
        FDL.d(LOG_TAG, "detectClone - files dir: " + path + ", clone: " + clone);
        return clone;
    }
}
