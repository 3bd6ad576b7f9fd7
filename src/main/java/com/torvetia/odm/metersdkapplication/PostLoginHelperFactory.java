package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterSdkWrapperListener;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.PostLoginHelperBase;
import com.torvetia.meter.PostLoginHelperFactoryBase;
import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;

/**
 * The app's post-login helpers: POST_LOGIN_HELPERS[0] for the markets that sign in in the app
 * (sign-in, EULA and main screen), [1] for iTAM, whose web app is the screen and skips the EULA.
 * getInstance(Context) picks the one of the device's business unit.
 */
public class PostLoginHelperFactory extends PostLoginHelperFactoryBase {
    private static final String LOG_TAG = "NMS:PostLoginHelperFactory";
    private static final PostLoginHelperFactory instance = new PostLoginHelperFactory();

    public final PostLoginHelperBase[] POST_LOGIN_HELPERS = {new AppPostLoginHelper(), new WebAppPostLoginHelper()};

    public static PostLoginHelperFactory getInstance() {
        return instance;
    }

    @Override
    public PostLoginHelperBase getInstance(Context context) {
        return "iTAM".equals(MeterSdk.getBusinessUnit(context)) ? POST_LOGIN_HELPERS[1] : POST_LOGIN_HELPERS[0];
    }

    /**
     * Markets whose panelists sign in, accept the EULA and use the main screen of the app.
     */
    static class AppPostLoginHelper extends PostLoginHelperBase {

        /** The panelist of the previous market is signed out. */
        @Override
        public void changeBusinessUnit(Context context) {
            FDL.d(LOG_TAG, "changeBusinessUnit");
            invalidatePanelist(context);
        }

        @Override
        public boolean isSkipEula() {
            return false;
        }

        @Override
        public void invalidatePanelist(Context context) {
            FDL.d(LOG_TAG, "invalidatePanelist");
            LoginHelperFactory.getInstance().getLoginHelper().invalidatePanelist(context);
            PLVUtil.getInstance().invalidatePanelist(context);
        }

        /** The status rules of MeterUIInteractions run, then showMainUI below decides the screen. */
        @Override
        public void checkAppSettingsAndShowMainUI(Context context, String tag, MeterSdkWrapperListener listener,
                MeterUIInteractions meterUIInteractions, MeterSdkState state, MeterUIInteractions.Status status,
                boolean forceStatusUpdate) {
            FDL.d(tag, "checkAppSettingsAndShowMainUI - status: " + status);
            meterUIInteractions.showMainUI(state, status, forceStatusUpdate);
        }

        /** Ends the sign-in progress: the progress screen closes. */
        @Override
        public void dismissOpenDialog(Context context, String tag, MeterSdkWrapperListener listener,
                MeterUIInteractions meterUIInteractions) {
            LoginProgressRunnable.setStopped("NMS:SignInActivity");
            LoginProgressRunnable.setStopped("NMS:DeviceListActivity");
            Intent intent = new Intent("com.torvetia.intent.QUIT");
            intent.putExtra("name", ProgressActivity.class.getName());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }

        /** A new EULA: the reminder, and the EULA screen when the app is in front. */
        @Override
        public void eulaUpdateReceived(Context context, String tag, MeterSdkWrapperListener listener,
                MeterSdkState state, MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered) {
            FDL.d(tag, "eulaUpdateReceived - accepted: " + isEulaAccepted + " unregistered: " + isUnregistered);
            if (!isUnregistered && !isEulaAccepted) {
                listener.notifyAcceptNewEulaReminder();
                listener.showEulaUI();
            }
        }

        /**
         * An unregistered panelist is sent to sign-in, an unaccepted EULA to the EULA screen;
         * otherwise the notification follows the status and the main screen shows it.
         */
        @Override
        public void showMainUI(Context context, String tag, MeterSdkWrapperListener listener, MeterSdkState state,
                MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered) {
            if (isUnregistered) {
                listener.notifyUnregistered();
                listener.showSignInUI();
            } else if (!isEulaAccepted) {
                listener.showEulaUI();
            } else {
                listener.cancelNotification(status);
                listener.showMainUIActual(state, status);
            }
        }

        @Override
        public void updateUIState(Context context, String tag, MeterSdkWrapperListener listener, MeterSdkState state,
                MeterUIInteractions.Status status) {
            listener.cancelNotification(status);
            listener.updateUIState();
        }
    }

    /**
     * iTAM: the web app shows the state and signs in; there is no EULA screen, no main screen
     * and no persistent notification to update.
     */
    static class WebAppPostLoginHelper extends AppPostLoginHelper {

        @Override
        public boolean isSkipEula() {
            return true;
        }

        @Override
        public void eulaUpdateReceived(Context context, String tag, MeterSdkWrapperListener listener,
                MeterSdkState state, MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered) {
            FDL.d(tag, "eulaUpdateReceived: the EULA is skipped");
        }

        @Override
        public void showMainUI(Context context, String tag, MeterSdkWrapperListener listener, MeterSdkState state,
                MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered) {
            FDL.d(tag, "showMainUI - status: " + status);
            listener.updateUIState();
        }

        @Override
        public void updateUIState(Context context, String tag, MeterSdkWrapperListener listener, MeterSdkState state,
                MeterUIInteractions.Status status) {
            listener.updateUIState();
        }
    }
}
