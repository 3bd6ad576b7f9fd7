package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.SignInActivity;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * Opens the app's screens (main, sign-in, EULA), closes them on a QUIT request, and runs work
 * that needs MainForegroundService once the service is up.
 */
public class AppActivityUtil {
    @NonNull
    private static final AppActivityUtil instance = new AppActivityUtil();

    @NonNull
    private final String LOG_TAG = "NMS:AppActivityUtil";
    // Set by the service's first loading level once the meter wrapper listens to the app's
    // broadcasts; the EULA screen waits on the same preference.
    @NonNull
    private final String MAIN_FOREGROUND_SERVICE_INITIALIZED = "main_foreground_service_initialized";
    private final long SERVICE_WAIT_INTERVAL = 100L;

    public AppActivityUtil() {
    }

    @NonNull
    public static AppActivityUtil getInstance() {
        return instance;
    }

    /**
     * Runs runnable on a new thread once MainForegroundService is initialized, starting the
     * service first when it is not running. The runnables send broadcasts that the service's
     * receivers handle, or open screens.
     */
    public void handleServiceRunnable(@NonNull final Context context, @NonNull final Runnable runnable) {
        final MeterSdkParams params = MeterSdkParams.getInstance();
        if (!isForegroundServiceRunning(context)) {
            FDL.d(LOG_TAG, "startService - name: " + MainForegroundService.class.getName());
            // Cleared before the start, so the wait below lasts until this start is initialized.
            params.putBoolPref(context, MAIN_FOREGROUND_SERVICE_INITIALIZED, false);
            AndroidConstants.getInstance().startService(context, new Intent(context, MainForegroundService.class));
        }
        NielsenThreadFactory.getInstance().getInstance(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!params.getBoolPref(context, MAIN_FOREGROUND_SERVICE_INITIALIZED, false)) {
                        FDL.d(LOG_TAG, "waiting");
                        Thread.sleep(SERVICE_WAIT_INTERVAL);
                    }
                    runnable.run();
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                }
            }
        }, LOG_TAG).start();
    }

    /**
     * Whether the service that hosts the meter wrapper, and so receives its broadcasts, is running.
     */
    public boolean isAServiceRunning(@NonNull final Context context) {
        return isForegroundServiceRunning(context);
    }

    public boolean isForegroundServiceRunning(@NonNull final Context context) {
        return MeterSdk.isServiceRunning(context, MainForegroundService.class.getName());
    }

    /**
     * Opens the EULA screen in a new task; uri is the deep link that opened the app, or null.
     */
    public void launchEula(@NonNull final Context context, final Uri uri, final String tag) {
        FDL.d(tag, "launchEula");
        Intent intent = new Intent(context, EulaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Handles a QUIT request: finishes the activity when name is its class name, or when name is
     * null (the whole app closes).
     */
    public void quit(@NonNull final Activity activity, final String name) {
        if (name == null || name.equals(activity.getClass().getName())) {
            FDL.d(LOG_TAG, "quit - " + activity.getClass().getName());
            activity.finish();
        }
    }

    /**
     * Opens the main screen as the only one of a new task.
     */
    public void showMainUI(@NonNull final Context context) {
        FDL.d(LOG_TAG, "showMainUI");
        Intent intent = new Intent(context, NielsenMobileMeterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the sign-in screen of the market's login helper (SignInActivity when no helper
     * classes are set) as the only one of a new task.
     */
    public void showSignInUI(@NonNull final Context context) {
        FDL.d(LOG_TAG, "showSignInUI");
        LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        Class<?> clazz = loginHelperFactory.classes != null
                ? loginHelperFactory.getLoginHelper().getSignInActivityClass() : SignInActivity.class;
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
