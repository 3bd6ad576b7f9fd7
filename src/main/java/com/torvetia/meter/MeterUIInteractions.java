/*
 * Sits between the meter SDK and the app's screens, passing each UI request to a
 * MeterSdkWrapperListener and SDK start and stop calls to a MeterSdkInterface. It also keeps one
 * meter Status, cached in mStatus and saved as its ordinal in the "status" int preference. Each
 * status change pushes a UI refresh through updateUIState2. Status is recomputed from
 * registration, inactivity, permissions and the SDK state by updateUIStatus. A Handler built with
 * the object runs an inactivity check an hour after construction, and each check schedules the
 * next one an hour later. The same Handler sends a state broadcast when given
 * ACTIVE_CONNECT_ATTEMPT_MSG.
 */
package com.torvetia.meter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.adapters.DeviceItem;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.tdcp.PlvResponses;
import com.torvetia.meter.utilities.InactivityChecker;
import com.torvetia.meter.utilities.InactivityCheckerBase;
import com.torvetia.meter.utilities.PLVUtil;

import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterSdkInterface;
import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.TimeUtils;

public class MeterUIInteractions {
   private static final String TAG = "NMS:MeterUIInteractions";

   // MeterUIInteractions shared utilities
   private final TimeUtils mTimeUtils = TimeUtils.getInstance();
   private final CommonStrings mCommonStrings = CommonStrings.getInstance();
   private final AndroidConstants mAndroidConstants = AndroidConstants.getInstance();
   private final MeterSdkParams mParams = MeterSdkParams.getInstance();
   private final PlvResponses mPlvResponses = PlvResponses.getInstance();
   private final PLVUtil mPLVUtil = PLVUtil.getInstance();
   private final EulaUtil mEulaUtil = EulaUtil.getInstance();
   private final PermissionsUtility mPermissionsUtility = PermissionsUtility.getInstance();

   // MeterUIInteractions constants
   private final String SHOW_MAIN_UI = "showMainUI - MeterUIInteractions.Status: ";
   private final String SHOW_MAIN_UI_FORCED = "showMainUI - forced";
   private final String UDPATE_MAIN_UI = "updateUIState - MeterUIInteractions.Status: ";
   private final String UPDATE_UI_STATUS = "updateUIStatus: ";
   private final String SET_STATUS = "setStatus - MeterUIInteractions.Status: ";
   private final String CANCEL_NOTIFICATION = "cancelNotification";
   private final String TIME_ALWAYS_INACTIVE = "timeAlwaysInactive: ";
   private final String ELAPSED = "elapsed";
   private final String FORWARD_SLASH = "/";
   private final String UNREGISTERED = "UNREGISTERED";

   /**
    * Message codes read in mHandler's switch; the public code lets callers post a state broadcast
    * through sendMessage.
    */
   private final int CHECK_FOR_INACTIVE_MSG = 333333;
   public final int ACTIVE_CONNECT_ATTEMPT_MSG = 333334;
   /**
    * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour, computed in int arithmetic without overflow and
    * widened to long.
    */
   private final long INACTIVITY_CHECKER_INTERVAL = 1 * 60 * 60 * 1000;

   // MeterUIInteractions Status enumeration
   public enum Status {
      INACTIVE("INACTIVE"),
      ACTIVE("ACTIVE"),
      ACTION_NEEDED_FROM_APP_USAGE("ACTION_NEEDED_FROM_APP_USAGE"),
      ACTION_NEEDED_FROM_NOTIFICATION_ACCESS("ACTION_NEEDED_FROM_NOTIFICATION_ACCESS"),
      ACTION_NEEDED_FROM_BLUETOOTH("ACTION_NEEDED_FROM_BLUETOOTH"),
      ACTION_NEEDED_FROM_LOCATION_PERMISSION("ACTION_NEEDED_FROM_LOCATION_PERMISSION"),
      ACTION_NEEDED_FROM_INACTIVITY("ACTION_NEEDED_FROM_INACTIVITY"),
      VPN_DISCONNECTED("VPN_DISCONNECTED"),
      VPN_DISCONNECTED_NEEDS_ATTENTION("VPN_DISCONNECTED_NEEDS_ATTENTION"),
      UNKNOWN("UNKNOWN");

      private final String name;
      /**
       * Entries are listed in declaration order, so values[s.ordinal()] == s and convert undoes
       * the ordinal saved in preferences and broadcasts. Reordering the enum changes what
       * already-saved ints mean.
       */
      private static final Status[] values = {INACTIVE,                            //v[0]
                                              ACTIVE,                              //v[1]
                                              ACTION_NEEDED_FROM_APP_USAGE,        //v[2]
                                              ACTION_NEEDED_FROM_NOTIFICATION_ACCESS,  //v[3]
                                              ACTION_NEEDED_FROM_BLUETOOTH,            //v[4]
                                              ACTION_NEEDED_FROM_LOCATION_PERMISSION,  //v[5]
                                              ACTION_NEEDED_FROM_INACTIVITY,           //v[6]
                                              VPN_DISCONNECTED,                    //v[7]
                                              VPN_DISCONNECTED_NEEDS_ATTENTION,    //v[8]
                                              UNKNOWN                              //v[9]
      };

      /**
       * Each constant passes its own identifier, so toString returns the same text as name().
       */
      Status (final String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         return name;

      }

      /**
       * Indexes the local values table. An int outside 0..9 is logged and the exception is
       * rethrown to the caller.
       */
      public static Status convert (final int value) {
         try {
            return values[value];

         } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
            throw e;
         }

      }

   }

   private final MeterSdkWrapperListener meterSdkWrapperListener;
   private final MeterSdkInterface meterSdkListener;
   /**
    * Fetched again from InactivityChecker.getInstance in updateUIStatus and in every handled
    * message, so it is null until one of those runs.
    */
   private InactivityCheckerBase inactivityChecker;
   /**
    * Null until the first getStatus(), which loads it from the "status" preference; after that
    * only setStatus writes it.
    */
   private Status mStatus;

   /**
    * Field initializers run before this body, so mHandler already exists here even though it is
    * declared lower down. The no-argument Handler binds to the constructing thread's Looper, so
    * that thread needs one.
    */
   public MeterUIInteractions(MeterSdkWrapperListener meterSdkWrapperListener, MeterSdkInterface meterSdkListener) {
      FDL.d(TAG, TAG);
      this.meterSdkWrapperListener = meterSdkWrapperListener;
      this.meterSdkListener = meterSdkListener;
      // The first inactivity check runs one hour after construction; resetInactivityChecker can
      // run it sooner.
      mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_FOR_INACTIVE_MSG), INACTIVITY_CHECKER_INTERVAL);
   }

   // UI creation and destruction

   public void onCreate(MeterSdkWrapper meterSdkWrapper) {
      meterSdkWrapperListener.onCreate(meterSdkWrapper);
   }

   public void onDestroy() {
      meterSdkWrapperListener.onDestroy();
   }

   // UI checkAppSettingsAndShowMainUI

   public void checkAppSettingsAndShowMainUI(MeterSdkState newMeterSdkState, boolean isForcedStatusUpdate) {
      // Uses the stored status as the starting point, without recomputing it first.
      checkAppSettingsAndShowMainUI(newMeterSdkState, getStatus(), isForcedStatusUpdate);

   }

   public void checkAppSettingsAndShowMainUI(MeterSdkState state, Status newStatus, boolean isForcedStatusUpdate) {
      meterSdkWrapperListener.checkAppSettingsAndShowMainUI(this, state, newStatus, isForcedStatusUpdate);
   }

   public boolean isSkipEula() {
      return meterSdkWrapperListener.isSkipEula();
   }

   public void handlePlvError(final String action,
                              final String plv_url,
                              final String plv_response,
                              final long responseCode) {

      meterSdkWrapperListener.handlePlvError(action, plv_url, plv_response, responseCode);
   }

   // UI updateUIState

   public void updateUIState(MeterSdkState newMeterSdkState) {
      // The listener gets the one-argument refresh first, then updateUIState2 sends the state
      // together with the current status.
      meterSdkWrapperListener.updateUIState(newMeterSdkState);
      updateUIState2(newMeterSdkState);

   }

   public void updateUIState2(MeterSdkState newMeterSdkState) {
      // When mStatus is null this loads it from preferences. Loading calls setStatus, which calls
      // back into this method, but mStatus is assigned before that call, so the inner getStatus
      // returns at once.
      Status status = getStatus();
      FDL.d(TAG, UDPATE_MAIN_UI + status);
      meterSdkWrapperListener.updateUIState(newMeterSdkState, status);

   }

   // UI showMainUI

   public void showMainUI() {
      FDL.d(TAG, SHOW_MAIN_UI + getStatus());
      meterSdkWrapperListener.showMainUI();

   }

   /**
    * Shows the stored status as it is; unlike the five-argument overload it neither recomputes nor
    * persists the status.
    */
   public void showMainUI(MeterSdkState state) {
      final Status status = getStatus();
      FDL.d(TAG, SHOW_MAIN_UI + status);
      Context context = meterSdkWrapperListener.getContext();
      boolean isEulaAccepted = mEulaUtil.isEulaAccepted(context);
      boolean isUnregistered = mPLVUtil.isUnregistered(context, state);
      // Runs before the listener draws the screen, so the general-failure dialog is requested
      // first.
      handleGeneralFailure(isEulaAccepted, isUnregistered);
      meterSdkWrapperListener.showMainUI(state, status, isEulaAccepted, isUnregistered);

   }

   public void showMainUI(MeterSdkState state, Status status, final boolean isForcedStatusUpdate) {
      FDL.d(TAG, SHOW_MAIN_UI + status);
      Context context = meterSdkWrapperListener.getContext();
      boolean isEulaAccepted = mEulaUtil.isEulaAccepted(context);
      boolean isUnregistered = mPLVUtil.isUnregistered(context, state);
      FDL.d(TAG, SHOW_MAIN_UI + status + " state: " + state);

      handleGeneralFailure(isEulaAccepted, isUnregistered);
      showMainUI(state, status, isEulaAccepted, isUnregistered, isForcedStatusUpdate);
   }

   public void showMainUI(MeterSdkState state, Status status, boolean isEulaAccepted, boolean isUnregistered, final boolean isForcedStatusUpdate) {
      FDL.d(TAG, SHOW_MAIN_UI + status +
              " isEulaAccepted: " + isEulaAccepted +
              " isUnregistered: " + isUnregistered +
              " forceStatusUpdate: " + isForcedStatusUpdate);

      // A forced update saves the caller's status before the recompute, so updateUIStatus starts
      // from it. For example, forcing INACTIVE skips the app-usage and notification checks, and
      // the result stays INACTIVE unless the state is fully functional.
      if (isForcedStatusUpdate) {
         setStatus(status, SHOW_MAIN_UI_FORCED);
      }

      // Recomputes from state and status, saves the result with UPDATE_UI_STATUS as the logged
      // reason, and returns the saved value.
      Status newStatus = getStatus(state, status, UPDATE_UI_STATUS);

      meterSdkWrapperListener.showMainUI(state, newStatus, isEulaAccepted, isUnregistered);

   }

   // UI showEulaUI

   public void showEulaUI() {
      meterSdkWrapperListener.showEulaUI();

   }

   // UI dismissOpenDialog, hideKeyboard, showDialog

   public void dismissOpenDialog() {
      meterSdkWrapperListener.dismissOpenDialog(this);
   }

   public void hideKeyBoard() {
      meterSdkWrapperListener.hideKeyBoard();
   }

   public void displayRetryDialog() {
      meterSdkWrapperListener.displayRetryDialog();
   }

   public void displayRetryDialogFromDownloadFailure() {
      meterSdkWrapperListener.displayRetryDialogFromDownloadFailure();
   }

   public void displayMultiDialog(int multi) {
      meterSdkWrapperListener.displayMultiDialog(multi);
   }

   public void displayMultiDeviceDialog(String other, String ageRange) {
      meterSdkWrapperListener.displayMultiDeviceDialog(other, ageRange);
   }

   public void displayErrorDialog(int res, String strPlv) {
      meterSdkWrapperListener.displayErrorDialog(res, strPlv);
   }

   public void displayProgressDialog(String message) {
      meterSdkWrapperListener.displayProgressDialog(message);
   }

   public void displayDialog(int dialogType, MeterAppMessageType messageType) {
      meterSdkWrapperListener.displayDialog(dialogType, messageType);
   }

   public void handleFcmNotification() {
      meterSdkWrapperListener.handleFcmNotification();
   }

   public void showDeviceListUI(List<DeviceItem> devices, String adinfo, String vpn_ip_address, String plv) {
      // A null or empty list is dropped without telling the listener.
      if ((devices != null) && (!devices.isEmpty())) {
         meterSdkWrapperListener.showDeviceListUI(devices, adinfo, vpn_ip_address, plv);
      }
   }

   // SIGN IN

   public void showSignInUI(Context context) {

      meterSdkWrapperListener.showSignInUI(context);
   }

   public void showSignInUI() {

      meterSdkWrapperListener.showSignInUI();
   }

   public void cancelSignInReminder() {

      meterSdkWrapperListener.cancelSignInReminder();
   }

   public void notifyVpnDisconnected() {

      meterSdkWrapperListener.notifyVpnDisconnected();
   }

   // EULA

   public void notifyEulaUpdate() {

      meterSdkWrapperListener.notifyAcceptNewEulaReminder();
   }

   public void cancelEulaReminder() {

      meterSdkWrapperListener.cancelEulaReminder();
   }

   // MISC

   public void cancelNotification(MeterSdkState meterSdkState) {
      FDL.d(TAG, CANCEL_NOTIFICATION);
      // Recomputes the status from the given state and saves it before the listener cancels the
      // notification that matches it.
      meterSdkWrapperListener.cancelNotification(getStatus(meterSdkState, CANCEL_NOTIFICATION));
   }

   public void closeApp() {
      meterSdkWrapperListener.closeApp();

   }

   public void eulaUpdateReceived(Context context, MeterSdkState state) {

      // Read before handleGeneralFailure, so the listener gets the status as it was when the
      // update arrived.
      Status status = getStatus();
      boolean isEulaAccepted = mEulaUtil.isEulaAccepted(context);
      boolean isUnregistered = mPLVUtil.isUnregistered(context, state);
      handleGeneralFailure(isEulaAccepted, isUnregistered);
      meterSdkWrapperListener.eulaUpdateReceived(state, status, isEulaAccepted, isUnregistered);

   }

   // an accepted EULA on an unregistered meter is reported as a general failure
   private void handleGeneralFailure (boolean isEulaAccepted, boolean isUnregistered) {
      if (isEulaAccepted && isUnregistered)
         displayDialog(-109, MeterAppMessageType.GENERAL_FAILURE);

   }

   /**
    * The first matching rule wins: unregistered gives INACTIVE, long inactivity gives INACTIVE,
    * and short inactivity gives ACTION_NEEDED_FROM_INACTIVITY. After those, missing permissions
    * give their ACTION_NEEDED value, a fully functional state gives ACTIVE, and otherwise
    * currentStatus comes back unchanged. For example, a registered meter that is short-days
    * inactive gets ACTION_NEEDED_FROM_INACTIVITY even when permissions are missing.
    */
   private Status updateUIStatus(MeterSdkState meterSdkState, Status currentStatus) {
      Context context = meterSdkWrapperListener.getContext();
      // Refreshed here because the two inactivity tests below read it.
      inactivityChecker = InactivityChecker.getInstance(meterSdkWrapperListener);

      if (mPLVUtil.isUnregistered(context, meterSdkState)) {
         Status newStatus = Status.INACTIVE;
         FDL.d(TAG, UPDATE_UI_STATUS + UNREGISTERED + FORWARD_SLASH + newStatus);
         return newStatus;
      }
      if (inactivityChecker.isLongDaysInactive()) {

         Status newStatus = Status.INACTIVE;
         FDL.d(TAG, UPDATE_UI_STATUS + newStatus);
         return newStatus;
      }
      if (inactivityChecker.isShortDaysInactive()) {

         Status newStatus = Status.ACTION_NEEDED_FROM_INACTIVITY;
         FDL.d(TAG, UPDATE_UI_STATUS + newStatus);
         return newStatus;
      }
      // The permission checks apply only when the current status is not INACTIVE. An INACTIVE
      // meter can move to ACTIVE only through the fully functional state below; otherwise it stays
      // INACTIVE.
      if (currentStatus != Status.INACTIVE) {

         if (!mPermissionsUtility.isAppUsagePermitted(context)) {

            Status newStatus = Status.ACTION_NEEDED_FROM_APP_USAGE;
            FDL.d(TAG, UPDATE_UI_STATUS + newStatus);
            return newStatus;
         }

         // notification access is only required on devices that support the listener service
         boolean isNotificationListenerServiceCapable = MeterSdk.isDeviceNotificationListenerServiceCapable(context);

         boolean isNotificationListenerServiceEnabled = mPermissionsUtility.isNotificationListenerServiceEnabled(context,
                 "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");

         // If the device cannot run the listener service, notification access is never required.
         if ((isNotificationListenerServiceCapable) && (!isNotificationListenerServiceEnabled)) {

            Status newStatus = Status.ACTION_NEEDED_FROM_NOTIFICATION_ACCESS;
            FDL.d(TAG, UPDATE_UI_STATUS + newStatus);
            return newStatus;
         }

      }
      // An enum identity check: every other SDK state keeps whatever status the rules above left.
      if (meterSdkState == MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL) {

         Status newStatus = Status.ACTIVE;
         FDL.d(TAG, UPDATE_UI_STATUS + newStatus);
         return newStatus;
      }
      return currentStatus;
   }

   /**
    * Starts from the stored status. The String parameter is only the reason setStatus logs, not a
    * status.
    */
   public Status getStatus(MeterSdkState state, String newStatus) {
      Status status = updateUIStatus(state, getStatus());
      setStatus(status, newStatus);
      return getStatus();
   }

   /**
    * Same as the overload above but starts from the caller's status, which showMainUI may just
    * have forced.
    */
   public Status getStatus(MeterSdkState state, Status currentStatus, String newStatus) {
      Status status = updateUIStatus(state, currentStatus);
      setStatus(status, newStatus);
      return getStatus();
   }

   private Status getStatus() {
      if (mStatus == null) {
         // The code treats Integer.MIN_VALUE as no saved status and falls back to INACTIVE, whose
         // ordinal is 0.
         int ord = mParams.getIntPref(meterSdkWrapperListener.getContext(), "status");
         if (ord == Integer.MIN_VALUE) {
            Status status = Status.INACTIVE;
            FDL.d(TAG, status.toString());
            ord = status.ordinal();
         }
         // mStatus is null here, so setStatus always sees a change: it writes the preference back
         // and triggers a UI refresh. An out-of-range saved int makes convert throw to the caller.
         setStatus(Status.convert(ord), TAG);
      }
      return mStatus;

   }

   public void setStatus(Status newStatus, String msg) {
      // Enum identity comparison; setting the same status again only logs, so there is no
      // preference write and no UI refresh.
      if (newStatus != mStatus) {
         FDL.d(TAG, SET_STATUS + newStatus + " reason: " + msg);
         mStatus = newStatus;
         // Ordinals 0 to 9 fit inside the 0 to Integer.MAX_VALUE bounds passed with the value.
         mParams.putIntPref(meterSdkWrapperListener.getContext(), "status", mStatus.ordinal(), 0, Integer.MAX_VALUE);

         // The state is passed as null because a status change carries no new SDK state; listeners
         // get the status alone.
         updateUIState2(null);

      } else {
         FDL.d(TAG, SET_STATUS + newStatus);
      }

   }

   public void startService() {
      meterSdkListener.start();
   }

   public void stopService() {
      meterSdkListener.stop();
   }

   public void sendMessage(final int action, final long intervalMillis) {
      // Only CHECK_FOR_INACTIVE_MSG and ACTIVE_CONNECT_ATTEMPT_MSG have any effect; other codes
      // reach the default branch and are ignored.
      mHandler.sendMessageDelayed(Message.obtain(mHandler, action), intervalMillis);
   }

   public void handleActionView(Context context, Uri parse) {
      meterSdkWrapperListener.handleActionView(context, parse);
   }

   public void launchEnrollmentBrowser() {
      meterSdkWrapperListener.launchEnrollmentBrowser();
   }

   private final Handler mHandler = new Handler() {
      private final CommonSeps mCommonSeps = CommonSeps.getInstance();
      private final MeterSdkWrapperIntents mMeterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
      private final String _TAG = TAG + ":Handler";

      @Override
      public void handleMessage (Message msg) {

         try {
            FDL.d(_TAG, "handleMessage: " + msg.toString());

            Context context = meterSdkWrapperListener.getContext();

            // Refreshes the shared checker field before use, since this message may arrive before
            // updateUIStatus has ever run.
            inactivityChecker = InactivityChecker.getInstance(meterSdkWrapperListener);

            // Read before the switch, so the broadcast carries the stored status, not a recomputed
            // one.
            Status status = getStatus();

            int what = msg.what;

            switch (what) {

               case CHECK_FOR_INACTIVE_MSG: {

                  MeterStatus meterStatus = MeterStatus.getInstance();
                  final long timeOfEventLogUpload = meterStatus.getTimeOfEventLogUpload(context);
                  final long elapsedTimeOfEventLogUpload = meterStatus.getElapsedTimeOfLogUpload(context);

                  // Wall-clock time in milliseconds, the same clock the inactivity checks compare
                  // the reference times against.
                  long newElapsedTimeOfEventLogUpload = System.currentTimeMillis();

                  StringBuilder buf = new StringBuilder();
                  buf.append("TimeOfEventLogUpload" + ": ")
                          .append(timeOfEventLogUpload).append(" ")
                          .append("device_time" + ": ")
                          .append(timeOfEventLogUpload).append(" ")
                          .append(ELAPSED + ": ")
                          .append(newElapsedTimeOfEventLogUpload - timeOfEventLogUpload).append(" ")
                          .append("ElapsedTimeOfEventLogUpload" + ": ")
                          .append(elapsedTimeOfEventLogUpload);

                  FDL.d(_TAG, buf.toString());
                  // When an upload time is known, it is the reference for both checks. Afterwards
                  // the current time is saved in memory and in the "time_always_inactive"
                  // preference, so a later run without an upload time measures from this check.
                  if (timeOfEventLogUpload > 0) {
                     inactivityChecker.checkLongDaysInactive(status, timeOfEventLogUpload, newElapsedTimeOfEventLogUpload, buf);
                     inactivityChecker.checkShortDaysInactive(status, timeOfEventLogUpload, newElapsedTimeOfEventLogUpload, buf);

                     // Set on the shared checker as well as in preferences, so the else branch can
                     // read it without going to preferences.
                     inactivityChecker.mTimeAlwaysInactive = newElapsedTimeOfEventLogUpload;
                     mParams.putLongPref(context, "time_always_inactive", newElapsedTimeOfEventLogUpload,
                             Long.MIN_VALUE, Long.MAX_VALUE);
                  }
                  else {
                     // no log upload time known: measure inactivity from the last stored check time
                     buf.delete(0, buf.length());
                     buf.append(TIME_ALWAYS_INACTIVE);

                     buf.append(":")
                             .append(" ")
                             .append(inactivityChecker.mTimeAlwaysInactive);

                     FDL.d(_TAG, buf.toString());
                     // The reference here is the time saved by the last check that had an upload
                     // time, not an upload time.
                     inactivityChecker.checkLongDaysInactive(status, inactivityChecker.mTimeAlwaysInactive, newElapsedTimeOfEventLogUpload, buf);

                     inactivityChecker.checkShortDaysInactive(status, inactivityChecker.mTimeAlwaysInactive, newElapsedTimeOfEventLogUpload, buf);
                  }

                  // recheck for inactivity every hour INACTIVITY_CHECKER_INTERVAL
                  mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_FOR_INACTIVE_MSG), INACTIVITY_CHECKER_INTERVAL);

                  break;

               }

               case ACTIVE_CONNECT_ATTEMPT_MSG: {
                  Intent intent = new Intent();
                  intent.setAction("com.torvetia.intent.ACTION_UPDATE_METER_STATE");
                  // Sends the ordinal, which is the index into Status.values, so a receiver can
                  // map it back with Status.convert.
                  intent.putExtra("status", status.ordinal());
                  context.sendBroadcast(intent);
                  break;
               }
               default:
                  break;
            }

         }
         catch (Exception e) {
            // Catching here means an exception from a check or a broadcast is logged instead of
            // being thrown onto the Handler's Looper thread.
            CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
         }
      }
   };

   public void resetInactivityChecker() {
      // Removing the pending check first leaves only one hourly chain: the immediate check below
      // schedules the next one itself.
      mHandler.removeMessages(CHECK_FOR_INACTIVE_MSG);
      mHandler.sendMessage(Message.obtain(mHandler, CHECK_FOR_INACTIVE_MSG));

   }

}
