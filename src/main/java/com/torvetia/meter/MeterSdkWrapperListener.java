/*
 * Declares the callbacks that app-specific code must implement to post or cancel reminders and
 * notifications, switch between the EULA, sign-in, main and device-list screens, and show or
 * dismiss dialogs. It also has lifecycle hooks: onCreate receives the MeterSdkWrapper instance and
 * onDestroy has no arguments. getContext supplies an Android Context. The interface holds no state
 * of its own.
 */
package com.torvetia.meter;

import android.content.Context;
import android.net.Uri;

import com.torvetia.meter.adapters.DeviceItem;

import java.util.List;

/**
 * MeterSdkWrapperListener interface describes a set of operations that has to be implemented
 * by specific app logic inside the application.
 */
public interface MeterSdkWrapperListener {
	public void cancelEulaReminder();
	public void notifyUnregistered();
	public void notifyAcceptNewEulaReminder();
	public void notifyTurnPermissionsOnReminder();
	public void cancelSignInReminder();
	/**
	 * The MeterUIInteractions.Status argument selects which notification to cancel. The other
	 * reminder methods take no argument.
	 */
	public void cancelNotification(MeterUIInteractions.Status notificationType);
	public void notifyActionNeeded();
	public void notifyAppUsageSettings();
	public void notifyVpnDisconnected();
	public void showEulaUI();
	public void showMainUI();
	public Context getContext();
	public boolean isSkipEula();
	/**
	 * This is the only member that receives the MeterSdkWrapper, so an implementation that needs
	 * the wrapper later must keep this reference itself.
	 */
	public void onCreate(final MeterSdkWrapper wrapper);
	public void onDestroy();
	public void eulaUpdateReceived(final MeterSdkState sdkState, final MeterUIInteractions.Status sdkStatus, final boolean freshLaunch,
                                   final boolean forceRecheck);
	/**
	 * There are three updateUIState overloads: one takes a state and a status, one takes only a
	 * state, and one takes nothing. Every implementation must supply all three.
	 */
	public void updateUIState(final MeterSdkState sdkState, final MeterUIInteractions.Status sdkStatus);
	public void updateUIState(final MeterSdkState sdkState);
	public void updateUIState();
	public void checkAppSettingsAndShowMainUI(final MeterUIInteractions listenerUi, final MeterSdkState sdkState, final MeterUIInteractions.Status sdkStatus, final boolean forceRecheck);
	public void showMainUI(final MeterSdkState sdkState, final MeterUIInteractions.Status sdkStatus, final boolean freshLaunch, final boolean forceRecheck);
	public void showSignInUI();
	public void showSignInUI(final Context context);
	/**
	 * showMainUIActual is a separate member from both showMainUI overloads. It takes no
	 * freshLaunch or forceRecheck flags.
	 */
	public void showMainUIActual(final MeterSdkState sdkState, final MeterUIInteractions.Status sdkStatus);
	public void dismissOpenDialog(final MeterUIInteractions listenerUi);
	public void handleActionView(final Context context,final Uri uri);
	public void handleFcmNotification();
	public void hideKeyBoard();
	public void handlePlvError(String errorCode, String trainNo, String startBrowser, long activity);
    public void closeApp();
    public void launchEnrollmentBrowser();
    public void displayMultiDeviceDialog(final String deviceOs, final String deviceModel);
    public void showDeviceListUI(final List<DeviceItem> devices, final String currentDevice, final String newDevice, final String loggedDevice);
    /**
     * The dialog methods below identify dialogs by int codes, and this interface defines none of
     * those values.
     */
    public void displayErrorDialog(final int requestId, final String errorTag);
    public void displayMultiDialog(final int requestType);
    public void displayRetryDialog();
    public void displayRetryDialogFromDownloadFailure();
    public void displayDialog(final int type, final MeterAppMessageType msgType);
    public void displayAlertDialog(final int type, final int metaData, final int msgType);
    public void displayProgressDialog(final String msg);
}
