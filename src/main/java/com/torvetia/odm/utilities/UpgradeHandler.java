/*
 * Turns the asynchronous result of a meter upgrade into follow-up actions, using a Handler whose
 * handleMessage switches on MeterAppMessageType codes. A success completes the upgrade, saves the
 * new version, opens the main UI or the foreground service, and starts a one-off delayed heartbeat
 * broadcast. A failure with a retryable response code is posted back to the same handler as a
 * delayed retry, counted in the persisted "retry_count" preference. Any other failure, or running
 * out of retries, ends in failUpgrade. The success work needs the context from setContext; without
 * it the message takes the failure path.
 */
package com.torvetia.odm.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.tdcp.UpgradeResponses;
import com.torvetia.meter.utilities.MeterVersionUtil;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkCommand;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

public class UpgradeHandler {
	/**
	 * Suffix that the constructor appends to the caller's tag to build LOG_TAG.
	 */
	private final String _TAG = ":UpgradeHandler";
	private Context mContext;
	private final UpgradeUtil upgradeUtil = UpgradeUtil.getInstance();
	private final AndroidConstants androidConstants = AndroidConstants.getInstance();
	private final MeterSdkCommand meterSdkCommand = MeterSdkCommand.getInstance();
	private final UpgradeResponses upgResponses = UpgradeResponses.getInstance();
	private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();
	private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
	private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
	private final MeterVersionUtil meterVersionUtil = MeterVersionUtil.getInstance();
	private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();

	/**
	 * Used only for response code -705, and that path never counts toward the retry limit.
	 */
	private final long NO_NETWORK_RETRY_INTERVAL = 10000; // 10 seconds before retrying upgrade, when there is no network
	private final String UPGRADE_FAILED = "Upgrade failed, response_code: ";
	private final String UPGRADE_FAILED_REASON = ", reason: ";
	private final String UPGRADE_SUCCESS = "Upgrade successful ! - Upgrade Retry History:";
	private final String UPGRADE_FAILED_RETRY = "Retrying upgrade... Retry count: ";
	private final String UPGRADE_FAILED_RETRY_LIMIT = "Upgrade retry limit exceeded! Upgrade failed. - Upgrade Retry History:";
	private final String UPGRADE_FAILED_UNRECOVERABLE_ERROR = "Upgrade failed due to unrecoverable error! - Upgrade Retry History:";

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * object, so delayed retries come back on that thread.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler mUpgradeHandler = new Handler() {
		// Holds the comma-separated failure reasons of one run of retries; it lives only in
		// memory, unlike retry_count, and is emptied on success, on -705 and on final failure.
		private final StringBuilder stringBuilder = new StringBuilder();

		@Override
		public void handleMessage(Message msg) {
			try {
				// Any exception here or in a branch is caught at the end of the method and logged,
				// which drops the message.
				MeterAppMessageType messageType = MeterAppMessageType.convert(msg.what);
				FDL.d(LOG_TAG, "handleMessage: " + messageType);

				switch (messageType) {
					case UPGRADE_SUCCESS:
						FDL.d(LOG_TAG, UPGRADE_SUCCESS + stringBuilder.toString());
						// Emptied so that the next upgrade starts with no retry history.
						stringBuilder.delete(0, stringBuilder.length());

						if (mContext != null) {
							upgradeUtil.done(mContext);
							meterVersionUtil.saveNewVersion(mContext, "com.torvetia.companionapp");

							// In the foreground the UI is shown; otherwise the service starts only
							// if PLVUtil reports ready, else a not-ready notification is raised.
							if (NielsenMobileApp.getInstance().isAnyForeground()) {
								appActivityUtil.showMainUI(mContext);
							} else if (PLVUtil.getInstance().readyToStartService(mContext, LOG_TAG)) {
								FDL.d(LOG_TAG, "startService - name: " + "com.torvetia.odm.metersdkapplication.MainForegroundService");
								androidConstants.startService(mContext,
										new Intent(mContext, MainForegroundService.class));
							} else {
								Notificator.getInstance(mContext).handleNotReady();
							}

							// Runs on its own thread, so the 90 second sleep does not block the
							// handler's thread; it sends exactly one "heartbeat" broadcast.
							Runnable heartbeatTask = new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(90000);
										FDL.d(LOG_TAG, "heartbeat");
										Intent intent = new Intent();
										intent.setAction("heartbeat");
										mContext.sendBroadcast(intent);
									} catch (Exception e) {
										FDL.e(LOG_TAG, "Exception", e);
									}
								}
							};

							NielsenThreadFactory.getInstance().getInstance(heartbeatTask, LOG_TAG).start();
							break;
						}
						// Without a context the message falls through to the failure handling
					case UPGRADE_FAILED:
						// The sender puts the response code in arg1 and the reason in obj; a
						// non-String obj throws ClassCastException, which the outer catch logs.
						int response_code = msg.arg1;
						String reason = (String) msg.obj;

						FDL.d(LOG_TAG, UPGRADE_FAILED + response_code + UPGRADE_FAILED_REASON + reason);
						stringBuilder.append(reason).append(",");

						// Retry on a missing connection (-705) and on transient server errors
						if (response_code == -705 ||
										response_code == 417 ||
										response_code == 500 ||
										response_code == 502 ||
										response_code == 503 ||
										response_code == 504) {
							// Read before the -705 check, although that branch ignores it.
							int retryCount = meterSdkParams.getIntPref(mContext, "retry_count", 0);

							if (response_code == -705) {
								// A missing connection wipes both history and count, so offline
								// time never uses up retries and the retry repeats every 10
								// seconds.
								stringBuilder.delete(0, stringBuilder.length());
								meterSdkParams.putIntPref(mContext, "retry_count", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
								Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
								// The extra carries a string resource id (an int), not the text.
								intent.putExtra("state", R.string.no_data_connection);
								mContext.sendBroadcast(intent);

								Message msgNoNetwork = Message.obtain(this, MeterAppMessageType.UPGRADE_RETRY.getValue());
								sendMessageDelayed(msgNoNetwork, NO_NETWORK_RETRY_INTERVAL);
							} else {
								// Worked example: stored 0 gives retryCount 1, stores 1 and waits
								// 2 × 60000 = 120000 ms. The next failure reads 1, gives 2,
								// stores 2 and waits 180000 ms. With the default maximum of 12,
								// retries run at counts 1 through 12, and count 13 fails the upgrade.
								retryCount++;
								// The stored count equals the checked count; the delay factor runs one ahead
								int storedRetryCount = retryCount;
								meterSdkParams.putIntPref(mContext, "retry_count", storedRetryCount, Integer.MIN_VALUE, Integer.MAX_VALUE);
								Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
								intent.putExtra("state", R.string.upgrade_no_connection);
								mContext.sendBroadcast(intent);

								// Re-read on each failure, so a changed preference applies to the
								// next retry.
								int maxRetries = meterSdkParams.getIntPref(mContext, "upgrade_retry_max", 12);

								if (retryCount <= maxRetries) {
									Message msgRetry = Message.obtain(this, MeterAppMessageType.UPGRADE_RETRY.getValue());
									// For the last allowed retry with the defaults, count 12 gives
									// a wait of 13 × 60000 = 780000 ms.
									final long delay = MeterSdkParams.getInstance().getLongPref(mContext, "upgrade_retry_interval", 60000);

									sendMessageDelayed(msgRetry, delay * (storedRetryCount + 1));
									FDL.d(LOG_TAG, UPGRADE_FAILED_RETRY + retryCount);
								} else {
									FDL.d(LOG_TAG, UPGRADE_FAILED_RETRY_LIMIT + stringBuilder.toString());
									failUpgrade();
									stringBuilder.delete(0, stringBuilder.length());
								}
							}
						} else {
							// If not any of the above failure scenarios then fail transaction as no other options.
							FDL.d(LOG_TAG, UPGRADE_FAILED_UNRECOVERABLE_ERROR + stringBuilder.toString());
							failUpgrade();
							stringBuilder.delete(0, stringBuilder.length());
						}
						break;
					case UPGRADE_RETRY:
						// The retry work is handed to UpgradeUtil along with this handler.
						upgradeUtil.handleRetry(mContext, this);
						break;
					default:
						// no-op
						break;
				}
			} catch (Exception e) {
				CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", e);
			}
		}
	};

	/**
	 * Ends the upgrade for good and resets the retry budget, so a later attempt starts again from
	 * count 0.
	 */
	private void failUpgrade() {
		if (mContext != null) {
			upgradeUtil.clearPanelistIdAndEulaData(mContext);
		}

		// Written even when mContext is null, unlike the guarded steps around it.
		meterSdkParams.putIntPref(mContext, "retry_count", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

		if (mContext != null) {
			// Asks the user to act; the main UI opens only when an activity is in the foreground.
			Notificator.getInstance(mContext).notifyActionNeeded();

			if (NielsenMobileApp.getInstance().isAnyForeground()) {
				appActivityUtil.showMainUI(mContext);
			}
		}
	}

	/**
	 * Must be set before success messages arrive, or a success is handled as a failure.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Builds the log tag from the caller's tag plus this class's suffix.
	 */
	public UpgradeHandler(String logTag) {
		LOG_TAG = logTag + _TAG;
	}

	/**
	 * Declared last but assigned in the constructor, which runs before any message can reach the
	 * handler.
	 */
	private final String LOG_TAG;
}
