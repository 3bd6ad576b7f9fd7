package com.torvetia.odm.reactjs;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.MeterSdkWrapperConstants;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkConstants;

/**
 * Signs in for the web app and for PLV retries: hands the user name, password and token to the
 * meter (MeterSdkWrapper) as the ENTERED_CREDENTIALS broadcast, the one the sign-in screen sends.
 */
public class SignIn {

    private static final String TAG = "NMS:SignIn";

    private static final SignIn instance = new SignIn();

    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();

    public static SignIn getInstance() {
        return instance;
    }

    private SignIn() {
    }

    /**
     * Signs in at once.
     */
    public void onClick(final Context context, final String email, final String password, final String token) {
        onClick(context, email, password, token, 0L);
    }

    /**
     * Signs in after delay milliseconds (0 or less: at once); the meter schedules the delay.
     */
    public void onClick(final Context context, final String email, final String password, final String token,
                        final long delay) {
        FDL.d(TAG, "onClick - " + meterSdkConstants.PANELIST_ID_STORED_USERNAME + ": " + email + ", delay: " + delay);
        final Intent intent = new Intent("com.torvetia.intent.ENTERED_CREDENTIALS");
        // Only this app receives the credentials.
        intent.setPackage(context.getPackageName());
        intent.putExtra(meterSdkConstants.PANELIST_ID_STORED_USERNAME, email);
        intent.putExtra(meterSdkConstants.PANELIST_ID_STORED_PASSWORD, password);
        intent.putExtra(MeterSdkWrapperConstants.getInstance().JWT_TOKEN, token);
        intent.putExtra("waiting", delay);
        context.sendBroadcast(intent);
    }
}
