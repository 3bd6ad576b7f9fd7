package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import nielsen.metersdk.fdl.FDL;

/**
 * The launch of the app from a link, such as the one a panelist follows after enrolling on the
 * web. The link itself travels on to the next screen with the intent's data.
 */
public class EnrollmentUtil {
    @NonNull
    private static final EnrollmentUtil instance = new EnrollmentUtil();

    @NonNull
    private final String LOG_TAG = "NMS:EnrollmentUtil";

    public EnrollmentUtil() {
    }

    @NonNull
    public static EnrollmentUtil getInstance() {
        return instance;
    }

    /**
     * Logs the link that opened activity, when it was opened from one.
     */
    public void handleIntent(@NonNull final Activity activity) {
        final Intent intent = activity.getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            FDL.d(LOG_TAG, "handleIntent - opened from link: " + intent.getData());
        }
    }
}
