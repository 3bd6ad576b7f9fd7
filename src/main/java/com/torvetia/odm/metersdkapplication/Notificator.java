/*
 * Builds, posts, repeats and withdraws the app's status-bar notices from one process-wide instance
 * that getInstance creates on first use. Callers pick a notice in one of two ways.
 * cancelNotification and getPersistentNotification walk the same precedence chain of unmet
 * conditions. The notify methods queue messages that NotificationHandler turns into
 * showNotification calls and then reposts after a configured retry interval. showNotification
 * decides what reaches the screen, using each type's priority and the mCompliancePrompt field as a
 * single prompt slot. The two loops started by onCreate share the notifications-enabled flags
 * under the instance lock, and one of them restores the persistent notice after notifications come
 * back.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterSdkWrapper;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.ui.fragments.FragmentBase;
import com.torvetia.odm.utilities.MeterSdkWrapperStrings;
import com.torvetia.odm.utilities.NavigationUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.ActivityUtil;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.NotificationUtil;
import nielsen.metersdk.utilities.OnMeterSdkParamChangeListener;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.Utility;

public class Notificator {

    private static final String LOG_TAG = "NMS:Notificator";

    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final NotificationUtil notificationUtil = NotificationUtil.getInstance();

    private static final String CONTEXT_NULL = "Context can't be null";
    private static final String CREATED_NEW_INSTANCE = "Created new instance";
    private Context mContext = null;
    private static Notificator mInstance;

    /**
     * Per-type channel tables, indexed by NotificationType.getId(). Ids are handed out by ID++ in
     * declaration order, so a length of the VPN_DISCONNECTED id plus one covers every type only
     * while VPN_DISCONNECTED stays the last declared constant.
     */
    private final String[] mChannelIdArray = new String[NotificationType.VPN_DISCONNECTED.getId() + 1];
    private final int[] mChannelNameIdArray = new int[NotificationType.VPN_DISCONNECTED.getId() + 1];
    private final int[] mChannelDescriptionIdArray = new int[NotificationType.VPN_DISCONNECTED.getId() + 1];
    private final int[] mChannelImportanceArray = new int[NotificationType.VPN_DISCONNECTED.getId() + 1];
    private NotificationManager mNotificationManager = null;
    private NotificationManagerCompat mNotificationManagerCompat = null;
    /**
     * Shared id for the status and reminder notices. Posting under it replaces whichever of them
     * is showing, and every cancel…Reminder method removes it regardless of which kind it
     * currently shows.
     */
    public final int STATE_TRANSITION_NOTIFICATION_ID = 200500;
    /**
     * Positions in mNotificationRetryIntervalArray, matching the order of
     * meterSdkNames.NOTIFICATION_RETRY_INTERVALS. Index 0 doubles as the fallback for all other
     * slots, and the highest index, 7, requires that name list to hold at least eight entries.
     */
    private final int NOTIFICATION_RETRY_INTERVAL_INDEX = 0;
    private final int NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL_INDEX = 1;
    private final int NOTIFICATION_SIGN_IN_RETRY_INTERVAL_INDEX = 2;
    private final int NOTIFICATION_NEW_EULA_RETRY_INTERVAL_INDEX = 3;
    private final int NOTIFICATION_APP_USAGE_RETRY_INTERVAL_INDEX = 4;
    private final int NOTIFICATION_PERMISSIONS_RETRY_INTERVAL_INDEX = 5;
    private final int NOTIFICATION_NOTIFICATION_ACCESS_RETRY_INTERVAL_INDEX = 6;
    private final int NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INDEX = 7;

    /**
     * Its length is read from meterSdkNames, so meterSdkNames must stay declared above this field.
     * Instance fields initialise in textual order, and a later declaration would still be null
     * here.
     */
    private final long[] mNotificationRetryIntervalArray = new long[meterSdkNames.NOTIFICATION_RETRY_INTERVALS.length];

    /**
     * Fallback for the base retry interval. It is handed to sendMessageDelayed, so it is in
     * milliseconds: 86400000 ms is 24 hours.
     */
    private final long NOTIFICATION_RETRY_INTERVAL_DEFAULT = 86400000;
    /**
     * Handler message codes, one per reminder kind; removeMessages on a code drops that kind's
     * pending repeat. The two public ids below are separate notification ids, so Bluetooth and
     * location notices can sit beside the shared STATE_TRANSITION_NOTIFICATION_ID notice instead
     * of replacing it.
     */
    private static final int NOTIFY_STATE_TRANSITION_MSG = 100700;
    private static final int NOTIFY_SIGN_IN_REMINDER_MSG = 100800;
    private static final int NOTIFY_TURN_USAGE_ON_MSG = 100900;
    private static final int NOTIFY_ACCEPT_NEW_EULA_MSG = 101000;
    private static final int NOTIFY_TURN_PERMISSIONS_ON_MSG = 101100;
    private static final int NOTIFY_VPN_DISCONNECTED_MSG = 101200;
    private static final int NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG = 101300;
    private static final int NOTIFY_BLUETOOTH_OFF_MSG = 102100;
    private static final int NOTIFY_LOCATION_OFF_MSG = 102200;
    public static final int BT_OFF_NOTIFICATION_ID = 300500;
    public static final int LOCATION_OFF_NOTIFICATION_ID = 300600;
    private final boolean DEBUG = false;
    private NotificationHandler mNotificationHandler = null;
    /**
     * Status from the latest cancelNotification or getPersistentNotification call. The parameter
     * listener replays it, and the compliance-prompts switch-off path in showNotification uses it
     * to pick a replacement notice.
     */
    private MeterUIInteractions.Status mLastKnownStatus = MeterUIInteractions.Status.UNKNOWN;
    /**
     * Raised by the blocking-listener loop when notifications go off and lowered by the watchdog
     * when it restores the notice. Both background threads touch it, so it is read and written
     * only under the instance lock.
     */
    private boolean wereNotificationsDisabledSinceLastAttemptToShowSticky = false;
    /**
     * Latest result of areNotificationsEnabled, written every 500 ms by the listener loop and read
     * by the watchdog under the same lock.
     */
    private boolean mAreNotificationsEnabled;
    private NotificationBlockingListenerRunnable mListenerRunnable;
    private Thread mListenerThread;
    private final boolean NOTIFICATION_STICKY_WATCHDOG_ENABLED = true;
    private NotificationManagerStickyWatchdogRunnable runnable;
    private Thread thread;
    private NotificatortMeterSdkParamChangeListener mNotificatortMeterSdkParamChangeListener;
    /**
     * Previous value of the compliance_prompts preference, kept so showNotification can detect the
     * single call on which it flips from true to false.
     */
    private boolean mCompliancePromptsOn;
    /**
     * The compliance prompt currently treated as on screen, or null. A new prompt replaces it only
     * when the new type's priority number is not larger.
     */
    private NotificationType mCompliancePrompt;
    /**
     * Counter read by the NotificationType constructor. Each constant takes the current value and
     * then increments it.
     */
    private static int ID = 0;

    /**
     * Notice kinds. A smaller priority number wins the prompt slot. With ACCEPT_NEW_EULA (1)
     * showing, APP_USAGE_TURN_ON_REMINDER (3) is held back; VPN_DISCONNECTED (2), however, may
     * replace a showing APP_USAGE_TURN_ON_REMINDER. The ids index the channel tables. Handler
     * messages instead carry ordinal() and are decoded with values().
     */
    public enum NotificationType {

        UNKNOWN("unknown", 11),
        ACTIVE("active", 10),
        ACTION_NEEDED("action_needed", 7),
        UNREGISTERED("unregistered", 9),
        METER_UPDATE("meter_update", 6),
        SIGN_IN_REMINDER("sign_in_reminder", 8),
        APP_USAGE_TURN_ON_REMINDER("app_usage_on_reminder", 3),
        ACCEPT_NEW_EULA("accept_new_eula", 1),
        TURN_PERMISSIONS_ON_REMINDER("app_permission_on_reminder", 5),
        NOTIFICATION_ACCESS_TURN_ON_REMINDER("notification_access_on_reminder", 4),
        BT_OFF("bt_off", 12),
        LOCATION_OFF("location_off", 13),
        VPN_DISCONNECTED("vpnDisconnected", 2);

        private final int priority;

        private final String name;

        private final int id;

        NotificationType(final String name, final int priority) {
            this.name = name;
            this.id = ID++;
            this.priority = priority;
        }

        public int getId() {
            return id;
        }

        public int getPriority() {
            return priority;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the short name. showNotification and showPermissionNotification compare
            // types through it with equalsIgnoreCase, which matches identity because every name is
            // distinct.
            return name;
        }
    }

    /**
     * Reads the retry intervals first; this works because it needs only mContext and the field
     * singletons. It then fills the channel tables, removes a channel still registered under the
     * older channel_id resource, registers the parameter listener, and seeds mCompliancePromptsOn
     * from the preference, defaulting to true.
     */
    private Notificator(@NonNull Context context) {
        mContext = context;
        updateNotificationRetryIntervals();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManagerCompat = NotificationManagerCompat.from(mContext);
        int chIdLength = mChannelIdArray.length;
        String defaultChannelId = mContext.getString(R.string.channel_id_new);
        // Stops one short of the end because the final slot belongs to VPN_DISCONNECTED. That slot
        // is filled just below with its own channel at maximum importance, while every other type
        // shares one low-importance channel.
        for (int i = 0; i < chIdLength - 1; i++) {
            mChannelIdArray[i] = defaultChannelId;
            mChannelNameIdArray[i] = R.string.channel_name;
            mChannelDescriptionIdArray[i] = R.string.channel_description;
            mChannelImportanceArray[i] = NotificationManager.IMPORTANCE_LOW;

        }
        mChannelIdArray[NotificationType.VPN_DISCONNECTED.getId()] = mContext.getString(R.string.channel_id_max_priority);
        mChannelNameIdArray[NotificationType.VPN_DISCONNECTED.getId()] = R.string.channel_name_max_priority;
        mChannelDescriptionIdArray[NotificationType.VPN_DISCONNECTED.getId()] = R.string.channel_description_max_priority;
        mChannelImportanceArray[NotificationType.VPN_DISCONNECTED.getId()] = NotificationManager.IMPORTANCE_MAX;

        if (mNotificationManager != null) {
            final String oldChannelId = mContext.getString(R.string.channel_id);
            final NotificationChannel oldNotificationChannel = mNotificationManager.getNotificationChannel(oldChannelId);
            if (oldNotificationChannel != null) {
                deleteChannel(mNotificationManager, oldChannelId);
            }
        }
        meterSdkParams.registerOnParamChangeListener(mNotificatortMeterSdkParamChangeListener = new NotificatortMeterSdkParamChangeListener());
        mCompliancePromptsOn = meterSdkParams.getBoolPref(mContext, "compliance_prompts",true);
    }

    /**
     * Lazily builds the single instance under the class lock and only then attaches its
     * NotificationHandler, which holds the instance weakly. The no-argument Handler constructor
     * binds to the calling thread's Looper, so the first call must come from a thread that has
     * one. Later calls ignore their context and return the same object until stopNotificator
     * clears it.
     */
    @NonNull
    public static synchronized Notificator getInstance(@NonNull Context context) throws NullPointerException {
        FDL.d(LOG_TAG, "getInstance");

        if (context == null) {
            throw new NullPointerException(CONTEXT_NULL);
        }

        if (mInstance == null) {
            FDL.d(LOG_TAG, CREATED_NEW_INSTANCE);
            mInstance = new Notificator(context);
            mInstance.mNotificationHandler = new NotificationHandler(mInstance);
        }

        return mInstance;
    }

    /**
     * Wraps the given intent, or one that opens the main activity, in an immutable PendingIntent.
     * Request code 0 with FLAG_UPDATE_CURRENT means that a later call whose intent matches an
     * earlier one reuses that PendingIntent and overwrites its extras.
     */
    public Notification constructNotification(NotificationType notificationType, CharSequence title, CharSequence message, final Intent notificationIntent) {
        // create PendingIntent which will be triggered when a notification is pressed
        PendingIntent pIntent;
        if (null != notificationIntent) {
            pIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(mContext, NielsenMobileMeter.class);
            pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return createNielsenNotification(notificationType, title, message, pIntent);
    }

    /**
     * Looks up the channel id, name and description by type id and makes sure the channel exists
     * with the current localized text. It then builds an auto-cancelling notice whose expanded
     * view shows the full message.
     */
    public Notification createNielsenNotification(NotificationType notificationType, CharSequence title, CharSequence message, PendingIntent pendingIntent) {
        // create and return a notification
        String channelId = mChannelIdArray[notificationType.getId()];
        int nameId = mChannelNameIdArray[notificationType.getId()];
        int descriptionId = mChannelDescriptionIdArray[notificationType.getId()];

        createChannelIfNeeded(notificationType.getId(), channelId, nameId, descriptionId);
        return (new NotificationCompat.Builder(mContext, channelId))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.app_icon_nmp)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();
    }

    /**
     * Visits every table slot, so the shared channel is checked once per type that uses it and
     * then the VPN channel is checked. Any channel whose stored text no longer matches the current
     * strings is recreated.
     */
    public void updateChannelIfNeeded() {
        for (int i = 0, chIdLength = mChannelIdArray.length; i < chIdLength; i++) {
            String channelId = mChannelIdArray[i];
            Log.d(LOG_TAG, "updateChannelIfNeeded - channelId: " + channelId);
            createChannelIfNeeded(i, mChannelIdArray[i], mChannelNameIdArray[i], mChannelDescriptionIdArray[i]);
        }
    }

    /**
     * Does nothing without a NotificationManager. A missing channel is created. An existing
     * channel is deleted and created again when its name or description is null or differs from
     * the string resolved now. Example: a name stored under an earlier locale differs from the new
     * translation, so the channel is replaced under the same id with the importance from
     * mChannelImportanceArray[index].
     */
    private void createChannelIfNeeded(final int index, @NonNull final String channelId, final int channelNameId, final int channelDescriptionId) {
        if (mNotificationManager != null) {
            LocaleUtils localeUtil = LocaleUtils.getInstance();
            Locale currentLocale = localeUtil.getCurrentLocale(mContext);

            CharSequence channelName = eulaUtil.getString(mContext, channelNameId);
            String channelDescription = eulaUtil.getString(mContext, channelDescriptionId);

            FDL.d(LOG_TAG, "createChannelIfNeeded - locale: " + currentLocale + " channelId: " +
                    channelId + " channelName: " + channelName);

            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                createChannel(mNotificationManager, index, channelId, channelName, channelDescription);
            } else if (notificationChannel.getName() == null
                    || !notificationChannel.getName().toString().equals(channelName.toString())
                    || notificationChannel.getDescription() == null
                    || !notificationChannel.getDescription().equals(channelDescription.toString())) {
                deleteChannel(mNotificationManager, channelId);
                createChannel(mNotificationManager, index, channelId, channelName, channelDescription);
            }
        }
    }

    /**
     * Failures from the system call are logged and swallowed, so callers go on to createChannel
     * either way.
     */
    private void deleteChannel(@NonNull final NotificationManager notificationManager, @NonNull final String channelId) {
        FDL.d(LOG_TAG, "deleteChannel - channelId: " + channelId);
        try {
            notificationManager.deleteNotificationChannel(channelId);
        } catch (Exception e) {
            FDL.e(LOG_TAG, "deleteChannel - channelId: " + channelId, e);
        }
    }

    private void createChannel(@NonNull final NotificationManager notificationManager,  final int index, @NonNull final String channelId,
                               @NonNull final CharSequence channelName, @NonNull final String channelDescription) {
        FDL.d(LOG_TAG, "createChannel - channelId: " + channelId);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, mChannelImportanceArray[index]);
        notificationChannel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Queues the Bluetooth or location notice for the handler thread and ignores any other type.
     * Unlike the notify methods, this skips the notificationsDisabledItam and
     * isNotificationEnabled gates, and the handler shows these notices once with no repeat.
     */
    public void showPermissionNotification(NotificationType notificationType) {
        if (NotificationType.BT_OFF.toString().equalsIgnoreCase(notificationType.toString())) {
            Message message = Message.obtain(mNotificationHandler, NOTIFY_BLUETOOTH_OFF_MSG);
            message.arg1 = NotificationType.BT_OFF.ordinal();
            mNotificationHandler.sendMessage(message);
        } else if (NotificationType.LOCATION_OFF.toString().equalsIgnoreCase(notificationType.toString())) {
            Message message = Message.obtain(mNotificationHandler, NOTIFY_LOCATION_OFF_MSG);
            message.arg1 = NotificationType.LOCATION_OFF.ordinal();
            mNotificationHandler.sendMessage(message);
        }
    }
    /**
     * Cancels the location notice for LOCATION_OFF and the Bluetooth notice for any other type. It
     * also drops that kind's queued message, so a pending show cannot bring the notice back
     * afterwards.
     */
    public void dismissPermissionNotification(NotificationType notificationType) {
        NotificationManager mangr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isLocationOff = NotificationType.LOCATION_OFF.toString().equalsIgnoreCase(notificationType.toString());
        mangr.cancel( isLocationOff ? LOCATION_OFF_NOTIFICATION_ID : BT_OFF_NOTIFICATION_ID );
            if ( null != mNotificationHandler )
            mNotificationHandler.removeMessages( isLocationOff ? NOTIFY_LOCATION_OFF_MSG : NOTIFY_BLUETOOTH_OFF_MSG );
        // The prompt is off the screen: it no longer holds the prompt slot.
        if (mCompliancePrompt == notificationType) {
            mCompliancePrompt = null;
        }
    }

    /**
     * Central posting path, and it returns at once in companion mode. The notice is built first,
     * which creates its channel. A compliance prompt that loses to the one in mCompliancePrompt is
     * dropped. The notice and pending repeat of the same kind are cancelled, then either the
     * prompts-off case is handled or the slot is recorded and the notice posted. The handler
     * relies on this order: it calls here first, which removes its own queued message, and only
     * then queues the next repeat.
     */
    private void showNotification(NotificationType notificationType, CharSequence title, CharSequence message, final Intent notificationIntent) {

        if (MeterSdkParams.getInstance().getBoolPref(mContext, "companion_mode", false)) {
            return;
        }

        int notificationId = STATE_TRANSITION_NOTIFICATION_ID;

        Notification notification = constructNotification(notificationType, title, message, notificationIntent);

        // A prompt that would lose the priority check below leaves the prompt on screen untouched.
        if (isCompliancePrompt(notificationType) && mCompliancePrompt != null && mCompliancePrompt.getPriority() < notificationType.getPriority()) {
            return;
        }

        // Each branch clears the shared notice and that kind's queued repeat. The Bluetooth and
        // location branches switch to their own notification ids instead. ACTION_NEEDED,
        // UNREGISTERED, ACTIVE and the other unmatched types simply overwrite the shared id.
        if (NotificationType.SIGN_IN_REMINDER.toString().equalsIgnoreCase(notificationType.toString())) {
            cancelSignInReminder();
        } else if (NotificationType.ACCEPT_NEW_EULA.toString().equalsIgnoreCase(notificationType.toString())) {
            cancelAcceptNewEulaReminder();
        } else if (NotificationType.APP_USAGE_TURN_ON_REMINDER.toString().equalsIgnoreCase(notificationType.toString())) {
            cancelAppUsageReminder();
        } else if (NotificationType.TURN_PERMISSIONS_ON_REMINDER.toString().equalsIgnoreCase(notificationType.toString())) {
            cancelTurnPermissionsOnReminder();
        } else if (NotificationType.VPN_DISCONNECTED.toString().equalsIgnoreCase(notificationType.toString())) {
            cancelVPNDisconnectedReminder();
        } else if (NotificationType.BT_OFF.toString().equalsIgnoreCase(notificationType.toString())){
            dismissPermissionNotification(NotificationType.BT_OFF);
            notificationId = BT_OFF_NOTIFICATION_ID;
        } else if (NotificationType.LOCATION_OFF.toString().equalsIgnoreCase(notificationType.toString())){
            dismissPermissionNotification(NotificationType.LOCATION_OFF);
            notificationId = LOCATION_OFF_NOTIFICATION_ID;
        } else if (NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER.toString().equalsIgnoreCase(notificationType.toString())) {
            cancelNotificationAccessReminder();
        }

        // set a low priority to ACTIVE notification
        if (notificationType == NotificationType.ACTIVE) {
            notification.priority = Notification.PRIORITY_LOW;
        }
        // isToClearVPNDisconnect is true only on the call where compliance_prompts goes from on to
        // off. mCompliancePromptsOn is updated right after, so the next call sees the new value.
        boolean compliancePromptOn = meterSdkParams.getBoolPref(mContext, "compliance_prompts",true);
        boolean isToClearVPNDisconnect = (mCompliancePromptsOn && !compliancePromptOn);
        mCompliancePromptsOn = compliancePromptOn;
        // With prompts off, no compliance prompt is posted. On the switch-off call, the shared
        // notice is replaced by a status notice chosen from mLastKnownStatus: INACTIVE gives the
        // unregistered text; otherwise legacy_vpn gives the active text and any other vpn_type
        // gives the VPN text. Later calls return without posting anything.
        if (!compliancePromptOn && isCompliancePrompt(notificationType)) {
        	if (isToClearVPNDisconnect && !notificationsDisabledItam()) {
                if (mLastKnownStatus != MeterUIInteractions.Status.INACTIVE) {
                    String vpnType = Utility.getStringPreference(mContext.getApplicationContext(), "vpn_type", "legacy_vpn");
                    if (vpnType.equals("legacy_vpn")) {
                        notification = constructNotification(NotificationType.ACTIVE, eulaUtil.getText(mContext, R.string.active_notification1), eulaUtil.getText(mContext, R.string.active_notification2), null);
                    } else {
                        // With a non-legacy VPN type, the VPN texts serve as the status notification.
                        cancelVPNDisconnectedReminder();
                        notification = constructNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getText(mContext,R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2),  null);
                    }
                } else {
                    notification = constructNotification(NotificationType.UNREGISTERED, eulaUtil.getText(mContext, R.string.inactive_notification1), eulaUtil.getText(mContext, R.string.inactive_notification2), null);
                }
                mNotificationManager.notify(STATE_TRANSITION_NOTIFICATION_ID, notification);
            }
            return;
        }
        // Second priority check, made after the cancels. Equal priority numbers pass, so a prompt
        // can refresh itself. Non-prompt types free the slot.
        if (isCompliancePrompt(notificationType)) {
            if (mCompliancePrompt != null && mCompliancePrompt.getPriority() < notificationType.getPriority()) {
                return;
            }
            mCompliancePrompt = notificationType;
        } else {
            mCompliancePrompt = null;
        }
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Settles the notice for the given status, then drops the static instance so the next
     * getInstance builds a fresh one with a new handler.
     */
    public void stopNotificator(MeterUIInteractions.Status status) {
        FDL.d(LOG_TAG, "stopNotificator");
        cancelNotification(status);
        mInstance = null;
    }

    /**
     * Reloads each retry interval by name into the matching slot. Only index 0 is checked: zero or
     * negative falls back to 24 hours. Other slots keep whatever was read, negatives included, and
     * getNotificationRetryInterval treats a negative slot as unset.
     */
    public void updateNotificationRetryIntervals() {
        Log.d(LOG_TAG, "updateNotificationRetryIntervals");
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0, length = meterSdkNames.NOTIFICATION_RETRY_INTERVALS.length; i < length; i++) {
            long retryInterval = meterSdkParams.getLongPref(mContext, meterSdkNames.NOTIFICATION_RETRY_INTERVALS[i]);
            if (i == NOTIFICATION_RETRY_INTERVAL_INDEX) {
                if (retryInterval <= 0) {
                    stringBuilder.delete(0, stringBuilder.length());
                    stringBuilder.append("Error getting notificationRetryInterval from config, using default value: ")
                            .append(NOTIFICATION_RETRY_INTERVAL_DEFAULT);
                    Log.w(LOG_TAG, stringBuilder.toString());
                    retryInterval = NOTIFICATION_RETRY_INTERVAL_DEFAULT;
                }
            }
            mNotificationRetryIntervalArray[i] = retryInterval;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append("mNotificationRetryInterval = ").append(meterSdkNames.NOTIFICATION_RETRY_INTERVALS[i]).append("=").append(mNotificationRetryIntervalArray[i]);
            Log.d(LOG_TAG, stringBuilder.toString());
        }
    }

    /**
     * Returns the slot's value when it is zero or more, and the base interval at index 0
     * otherwise. Example: slot 4 read as -1 with index 0 at 86400000 gives the usage reminder a
     * 24-hour delay. A slot of 0 is kept, and the handler then queues the next attempt with no
     * delay.
     */
    public long getNotificationRetryInterval(final int index) {
        // if we have the value we want
        if (mNotificationRetryIntervalArray[index] >= 0) {
            return mNotificationRetryIntervalArray[index];
        }

        // we don't have value for this index so return the default notification retry interval
        return mNotificationRetryIntervalArray[NOTIFICATION_RETRY_INTERVAL_INDEX];
    }

    /**
     * Picks and posts the notice that fits status now. It records the status and clears the prompt
     * slot after saving it. It walks a precedence chain only while the foreground service runs and
     * notices are not disabled: unaccepted EULA, VPN needing user action after onboarding, usage
     * access, notification access, the three permission checks, and finally a status notice.
     * Otherwise it cancels the shared notice.
     */
    public void cancelNotification(final MeterUIInteractions.Status status) {
        FDL.d(LOG_TAG, "cancelNotification - status: " + status);
        mLastKnownStatus = status;
        // Saved so notificationAlreadyExists can tell that the chosen prompt is already up. In
        // that case it puts the slot back and the notice is not posted again.
        final NotificationType previousNotification = mCompliancePrompt;
        mCompliancePrompt = null;
        // Onboarding flag; the VPN prompt below is offered only once this is true.
        final boolean onboard = meterSdkParams.getBoolPref(mContext, "congrats_msg_accepted_at_initial_setup", false);

        if ((MeterSdk.isServiceRunning(mContext, "com.torvetia.odm.metersdkapplication.MainForegroundService")) && !notificationsDisabledItam()) {

            FDL.d(LOG_TAG, "cancelNotification - status: : isServiceRunning");

            switch (status) {
                case INACTIVE:
                    showNotification(NotificationType.UNREGISTERED, eulaUtil.getText(mContext, R.string.inactive_notification1), eulaUtil.getText(mContext, R.string.inactive_notification2), null);
                    break;
                default:
                    Vpn.Status vpnStatus = MeterSdk.getVpnStatus();
                    FDL.d(LOG_TAG, "cancelNotification - status: " + vpnStatus);
                    if (!eulaUtil.isEulaAcceptedOrSkipped(mContext) && isNotificationEnabled(NotificationType.ACCEPT_NEW_EULA)) {
                        if (!notificationAlreadyExists(previousNotification, NotificationType.ACCEPT_NEW_EULA)) {
                            showNotification(NotificationType.ACCEPT_NEW_EULA, eulaUtil.getText(mContext, R.string.contact_notification1), getEulaMessage(), null);
                        }
                        break;
                    } else if (onboard && (vpnStatus == null || (vpnStatus.isUserActionNeeded() && vpnStatus.isDeviceNotExcluded())) && isNotificationEnabled(NotificationType.VPN_DISCONNECTED)) {
                        if (!notificationAlreadyExists(previousNotification , NotificationType.VPN_DISCONNECTED)) {
                            showNotification( NotificationType.VPN_DISCONNECTED,  eulaUtil.getText(mContext,R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2),  null);
                            if ( null != vpnStatus )
                            handleVPNDisconnected( vpnStatus );
                        }
                        break;
                    } else if (!permissionsUtility.isAppUsagePermitted(mContext) && isNotificationEnabled(NotificationType.APP_USAGE_TURN_ON_REMINDER)) {
                        if (!notificationAlreadyExists(previousNotification, NotificationType.APP_USAGE_TURN_ON_REMINDER)) {
                            showNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER, eulaUtil.getText(mContext, R.string.usage_access_notification_text1), eulaUtil.getText(mContext, R.string.usage_access_notification_text2), null);
                        }
                        break;
                    } else if (MeterSdk.isDeviceNotificationListenerServiceCapable(mContext) && !permissionsUtility.isNotificationListenerServiceEnabled(mContext, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService") && isNotificationEnabled(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER)) {
                        if (!notificationAlreadyExists(previousNotification, NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER)) {
                            showNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.notification_access_notification_text), null);
                        }
                        break;
                    } else if (!permissionsUtility.isAllPermissionsOn(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                        if (!notificationAlreadyExists(previousNotification, NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                            showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.permission_notification2), null);
                        }
                        break;
                    } else if (!permissionsUtility.isNotXiaomiOrAutoStartEnabled(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                        if (!notificationAlreadyExists(previousNotification, NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                            showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.permission_notification_device_specific), null);
                        }
                        break;
                    } else if (!permissionsUtility.isNotXiaomiOrDeviceNotSecure(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                        if (!notificationAlreadyExists(previousNotification, NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                            showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.permission_notification_device_specific), null);
                        }
                        break;
                    } else {
                        // No unmet condition was found. ACTIVE gets the running notice, using the
                        // VPN texts when vpn_type is not legacy_vpn, and it is reposted on every
                        // call. Other statuses get ACTION_NEEDED when it is enabled and the
                        // running notice otherwise; both are skipped if ACTION_NEEDED was already
                        // showing.
                        switch (status) {
                            case ACTIVE: {
                                String vpnType = Utility.getStringPreference(mContext.getApplicationContext(), "vpn_type", "legacy_vpn");
                                if (vpnType.equals("legacy_vpn")) {
                                    showNotification(NotificationType.ACTIVE, eulaUtil.getText(mContext, R.string.active_notification1), eulaUtil.getText(mContext, R.string.active_notification2), null);
                                } else  {
                                    showNotification( NotificationType.VPN_DISCONNECTED,  eulaUtil.getText(mContext,R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2),  null);
                                }
                                break;
                            }
                            default:
                                if (!notificationAlreadyExists(previousNotification, NotificationType.ACTION_NEEDED)) {
                                    if (isNotificationEnabled(NotificationType.ACTION_NEEDED)) {
                                        showNotification(NotificationType.ACTION_NEEDED, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.contact_notification2), null);
                                    } else {
                                        String vpnType = Utility.getStringPreference(mContext.getApplicationContext(), "vpn_type", "legacy_vpn");
                                        if (vpnType.equals("legacy_vpn")) {
                                            showNotification(NotificationType.ACTIVE, eulaUtil.getText(mContext, R.string.active_notification1), eulaUtil.getText(mContext, R.string.active_notification2), null);
                                        } else  {
                                            showNotification( NotificationType.VPN_DISCONNECTED,  eulaUtil.getText(mContext,R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2),  null);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    }
            }
        } else {
            // The service is not running or notices are disabled. Only the shared notice is
            // cancelled, and Bluetooth and location notices stay up.
            if (mNotificationManager != null) {
                mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
            }
        }
        // Stops any ACTION_NEEDED or UNREGISTERED repeat chain, which the handler would otherwise
        // keep reposting on its own.
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_STATE_TRANSITION_MSG);
        }
    }

    /**
     * Each cancel method removes the shared notice, whatever kind it currently shows, and drops
     * only its own kind's pending message. That ends its repeat chain until a notify call starts
     * it again.
     */
    public void cancelSignInReminder() {
        FDL.d(LOG_TAG, "cancelSignInReminder");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_SIGN_IN_REMINDER_MSG);
        }
    }

    public void cancelAcceptNewEulaReminder() {
        FDL.d(LOG_TAG, "cancelAcceptNewEulaReminder");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_ACCEPT_NEW_EULA_MSG);
        }
    }

    public void cancelAppUsageReminder() {
        FDL.d(LOG_TAG, "cancelAppUsageReminder");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_TURN_USAGE_ON_MSG);
        }
    }

    public void cancelTurnPermissionsOnReminder() {
        FDL.d(LOG_TAG, "cancelTurnPermissionsOnReminder");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_TURN_PERMISSIONS_ON_MSG);
        }
    }

    public void cancelVPNDisconnectedReminder() {
        FDL.d(LOG_TAG, "cancelVPNDisconnectedReminder");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_VPN_DISCONNECTED_MSG);
        }
    }

    public void cancelNotificationAccessReminder() {
        FDL.d(LOG_TAG, "cancelNotificationAccessReminder");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG);
        }
    }

    /**
     * Builds the VPN message with the type's ordinal in arg1, which handleMessage decodes with
     * values(). Both notifyVpnDisconnected and the handler's own reschedule use it.
     */
    private static Message getVpnDisconnectedMessage(final NotificationHandler notificationHandler) {
        Message message = Message.obtain(notificationHandler, NOTIFY_VPN_DISCONNECTED_MSG);
        message.arg1 = NotificationType.VPN_DISCONNECTED.ordinal();
        return message;
    }

    /**
     * Every notify method follows this pattern. It returns quietly when notificationsDisabledItam
     * is true (which also clears queued messages) or when the type's preference says no. Otherwise
     * it queues an immediate message, and handling that message shows the notice and schedules the
     * next repeat.
     */
    public void notifyActionNeeded() {
        FDL.d(LOG_TAG, "notifyActionNeeded");

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.ACTION_NEEDED)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_STATE_TRANSITION_MSG);
        message.arg1 = NotificationType.ACTION_NEEDED.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Checks only notificationsDisabledItam. isNotificationEnabled has no case for UNREGISTERED
     * and would return false.
     */
    public void notifyUnregistered() {

        FDL.d(LOG_TAG, "notifyUnregistered");

        if (notificationsDisabledItam()) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_STATE_TRANSITION_MSG);
        message.arg1 = NotificationType.UNREGISTERED.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    public void notifySignInReminder() {

        FDL.d(LOG_TAG, "notifySignInReminder");

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.SIGN_IN_REMINDER)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_SIGN_IN_REMINDER_MSG);
        message.arg1 = NotificationType.SIGN_IN_REMINDER.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Same as the plain version but carries the intent in msg.obj. Only this first show uses it:
     * the handler's reposted message has no obj, so later repeats open the main activity.
     */
    public void notifySignInReminder(final Intent notificationIntent) {

        FDL.d(LOG_TAG, "notifySignInReminder, intent: " + notificationIntent);

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.SIGN_IN_REMINDER)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_SIGN_IN_REMINDER_MSG);
        message.arg1 = NotificationType.SIGN_IN_REMINDER.ordinal();
        message.obj = notificationIntent;
        mNotificationHandler.sendMessage(message);
    }

    public void notifyAcceptNewEulaReminder() {

        FDL.d(LOG_TAG, "notifyAcceptNewEulaReminder");

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.ACCEPT_NEW_EULA)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_ACCEPT_NEW_EULA_MSG);
        message.arg1 = NotificationType.ACCEPT_NEW_EULA.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    public void notifyAppUsageSettings() {

        FDL.d(LOG_TAG, "notifyAppUsageSettings");

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.APP_USAGE_TURN_ON_REMINDER)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_TURN_USAGE_ON_MSG);
        message.arg1 = NotificationType.APP_USAGE_TURN_ON_REMINDER.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    public void notifyTurnPermissionsOnReminder() {

        FDL.d(LOG_TAG, "notifyTurnPermissionsOnReminder");

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_TURN_PERMISSIONS_ON_MSG);
        message.arg1 = NotificationType.TURN_PERMISSIONS_ON_REMINDER.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    public void notifyVpnDisconnected() {
        FDL.d(LOG_TAG, "notifyVPNDisconnected");
        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.VPN_DISCONNECTED)) {
            return;
        }
        Message message = getVpnDisconnectedMessage(mNotificationHandler);
        mNotificationHandler.sendMessage(message);
    }



    public void notifyFullyFunctional() {
        // do nothing
    }

    public void notifyTurnNotificationAccessOnReminder() {

        FDL.d(LOG_TAG, "notifyTurnNotificationAccessOmReminder");

        if (notificationsDisabledItam() || !isNotificationEnabled(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER)) {
            return;
        }

        Message message = Message.obtain(mNotificationHandler, NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG);
        message.arg1 = NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Builds, without posting, the notice for status using the same precedence as
     * cancelNotification, and records the status. It differs in four ways: the VPN branch needs a
     * non-null status and ignores the onboarding flag, no already-showing check is made, and the
     * prompt slot is left alone. Choosing the VPN notice can still open the activity through
     * handleVPNDisconnected.
     */
    Notification getPersistentNotification(final MeterUIInteractions.Status status) {
        FDL.d(LOG_TAG, "getPersistentNotification - status: " + status);

        Notification notification;
        mLastKnownStatus = status;

        switch (status) {
            case INACTIVE:
                notification = constructNotification(NotificationType.UNREGISTERED, eulaUtil.getText(mContext, R.string.inactive_notification1), eulaUtil.getText(mContext, R.string.inactive_notification2), null);
                break;
            default:
                Vpn.Status vpnStatus = MeterSdk.getVpnStatus();
                FDL.d(LOG_TAG, "getPersistentNotification - status: " + vpnStatus);

                if (!eulaUtil.isEulaAcceptedOrSkipped(mContext) && isNotificationEnabled(NotificationType.ACCEPT_NEW_EULA)) {
                    notification = constructNotification(NotificationType.ACCEPT_NEW_EULA, eulaUtil.getText(mContext, R.string.contact_notification1), getEulaMessage(), null);
                } else if ((vpnStatus != null && vpnStatus.isUserActionNeeded() && vpnStatus.isDeviceNotExcluded()) && isNotificationEnabled(NotificationType.VPN_DISCONNECTED)) {
                    notification = constructNotification(NotificationType.VPN_DISCONNECTED,  eulaUtil.getText(mContext,R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2),  null);
                    handleVPNDisconnected( vpnStatus );
                } else if (!permissionsUtility.isAppUsagePermitted(mContext) && isNotificationEnabled(NotificationType.APP_USAGE_TURN_ON_REMINDER)) {
                    notification = constructNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER, eulaUtil.getText(mContext, R.string.usage_access_notification_text1), eulaUtil.getText(mContext, R.string.usage_access_notification_text2), null);
                } else if (MeterSdk.isDeviceNotificationListenerServiceCapable(mContext) && !permissionsUtility.isNotificationListenerServiceEnabled(mContext, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService") && isNotificationEnabled(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER)) {
                    notification = constructNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.notification_access_notification_text), null);
                } else if (!permissionsUtility.isAllPermissionsOn(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                    notification = constructNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.permission_notification2), null);
                } else if (!permissionsUtility.isNotXiaomiOrAutoStartEnabled(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                    notification = constructNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.permission_notification_device_specific), null);
                } else if (!permissionsUtility.isNotXiaomiOrDeviceNotSecure(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                    notification = constructNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.permission_notification_device_specific), null);
                } else {
                    switch (status) {
                        case ACTIVE: {
                            String vpnType = Utility.getStringPreference(mContext.getApplicationContext(), "vpn_type", "legacy_vpn");
                            if (vpnType.equals("legacy_vpn")) {
                                notification = constructNotification(NotificationType.ACTIVE, eulaUtil.getText(mContext, R.string.active_notification1), eulaUtil.getText(mContext, R.string.active_notification2), null);
                            } else {
                                notification = constructNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getText(mContext, R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2), null);
                            }
                            break;
                        }
                        default:
                            {
                                if (isNotificationEnabled(NotificationType.ACTION_NEEDED)) {
                                    notification = constructNotification(NotificationType.ACTION_NEEDED, eulaUtil.getText(mContext, R.string.contact_notification1), eulaUtil.getText(mContext, R.string.contact_notification2), null);
                                } else {
                                    String vpnType = Utility.getStringPreference(mContext.getApplicationContext(), "vpn_type", "legacy_vpn");
                                    if (vpnType.equals("legacy_vpn")) {
                                        notification = constructNotification(NotificationType.ACTIVE, eulaUtil.getText(mContext, R.string.active_notification1), eulaUtil.getText(mContext, R.string.active_notification2), null);
                                    } else {
                                        notification = constructNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getText(mContext, R.string.vpn_notification1), eulaUtil.getText(mContext, R.string.vpn_notification2), null);
                                    }
                                }
                                break;
                            }
                    }
                }
        }

        return notification;
    }

    /**
     * Starts the two polling threads. A loop left from an earlier call is stopped only by clearing
     * its running flag, so it ends after its current sleep while its replacement starts at once.
     * The watchdog receives meterSdkWrapper so it can start the service.
     */
    public void onCreate(final MeterSdkWrapper meterSdkWrapper) {

        FDL.d(LOG_TAG, "onCreate");

        NielsenThreadFactory nielsenThreadFactory1 = NielsenThreadFactory.getInstance();
        if (mListenerRunnable != null) {
            mListenerRunnable.running = false;
        }
        mListenerRunnable = new NotificationBlockingListenerRunnable();
        mListenerRunnable.running = true;
        mListenerThread = nielsenThreadFactory1.getInstance(mListenerRunnable, mListenerRunnable.TAG);
        mListenerThread.start();

        if (NOTIFICATION_STICKY_WATCHDOG_ENABLED) {
            if (runnable != null) {
                runnable.running = false;
            }
            runnable = new NotificationManagerStickyWatchdogRunnable(meterSdkWrapper);
            runnable.running = true;
            thread = nielsenThreadFactory1.getInstance(runnable, runnable.TAG);
            thread.start();
        }
    }

    /**
     * Clears both running flags and drops the thread references. The loops exit at their next
     * check, within 3 s for the watchdog and 500 ms for the listener. Queued handler messages are
     * not touched here.
     */
    public void onDestroy() {

        FDL.d(LOG_TAG, "onDestroy");

        if (runnable != null) {
            runnable.running = false;
        }

        thread = null;

        if (mListenerRunnable != null) {
            mListenerRunnable.running = false;
        }

        mListenerThread = null;
    }

    /**
     * Uses the update text when a EULA was accepted before, and the general contact text
     * otherwise.
     */
    private CharSequence getEulaMessage() {
        CharSequence msg = eulaUtil.getText(mContext, R.string.contact_notification2);
        if (eulaUtil.wasEulaAcceptedBefore(mContext)) {
            msg = eulaUtil.getText(mContext, R.string.eula_update_alert_msg);
        }
        return msg;
    }

    /**
     * Forwards the remote notification's title, body and link. The separate body argument becomes
     * the extra passed to the notifications screen.
     */
    void sendNotification(RemoteMessage.Notification notification, String body) {
        sendNotification(notification.getTitle(), notification.getBody(), notification.getLink(), body);
    }

    /**
     * With a link, the notice opens it through NavigationUtil's view intent. Without one, it opens
     * the main activity on the notifications screen with the message body as an extra. The
     * PendingIntent is one-shot. A non-empty body is parsed as HTML, and a null or empty body
     * passes through unchanged. The notice goes under id 0 on the UNKNOWN type's channel, so each
     * push replaces the previous push notice but not the shared status notice.
     */
    void sendNotification(String title, String body, Uri link, String messageBody) {

        // sends a notification if we have a notification manager

        if (mNotificationManager != null) {

            Intent notificationIntent;
            if (link != null) {
                NavigationUtil navigationUtil = NavigationUtil.getInstance();
                notificationIntent = navigationUtil.getActionViewIntent(mContext, link);
            } else {
                notificationIntent = new Intent(mContext, NielsenMobileMeter.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra("target_screen", FragmentBase.FragmentType.NOTIFICATIONS_SCREEN.toString());
                notificationIntent.putExtra("from_notification", true);
                notificationIntent.putExtra("notification_body", messageBody);
            }

            PendingIntent pendingIntent;
            // Android 12+ requires an explicit mutability flag
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            CharSequence eulaText = body;
            if (!TextUtils.isEmpty(body)) {
                eulaText = Html.fromHtml(body);
            }
            Notification notification = createNielsenNotification(NotificationType.UNKNOWN, title, eulaText, pendingIntent);
            mNotificationManager.notify(0, notification);
        }
    }

    /**
     * Queues one reminder for the first unmet condition, in this order: runtime permissions,
     * notification access, the two device-specific checks, then the EULA. The EULA reminder
     * applies only when the EULA is neither accepted nor skipped and validatePanelist also fails;
     * otherwise the action-needed repeat is queued. Each notify call may still return early on its
     * own gates.
     */
    public void handleNotReady() {
        boolean eulaAcceptedOrSkipped = eulaUtil.isEulaAcceptedOrSkipped(mContext);
        boolean panelistValid = PLVUtil.getInstance().validatePanelist(mContext, LOG_TAG);
        if (!permissionsUtility.isAllPermissionsOn(mContext)) {
            notifyTurnPermissionsOnReminder();
        } else if (MeterSdk.isDeviceNotificationListenerServiceCapable(mContext) && !permissionsUtility.isNotificationListenerServiceEnabled(mContext, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService")) {
            notifyTurnNotificationAccessOnReminder();
        } else if (!permissionsUtility.isNotXiaomiOrAutoStartEnabled(mContext)) {
            notifyTurnPermissionsOnReminder();
        } else if (!permissionsUtility.isNotXiaomiOrDeviceNotSecure(mContext)) {
            notifyTurnPermissionsOnReminder();
        } else if (!eulaAcceptedOrSkipped && !panelistValid) {
            notifyAcceptNewEulaReminder();
        } else {
            notifyActionNeeded();
        }
    }

    /**
     * Re-reads the VPN status and forwards it only when it still needs user action on a device
     * that is not excluded.
     */
    private void handleVPNDisconnected() {
        Vpn.Status vpnStatus = MeterSdk.getVpnStatus();
        if (vpnStatus != null && vpnStatus.isUserActionNeeded()  && vpnStatus.isDeviceNotExcluded()) {
            handleVPNDisconnected( vpnStatus );
        }
    }

    /**
     * Unless the status disables external connection requests, starts the app's activity in a new
     * task and clears the activities above it. FLAG_ACTIVITY_NEW_TASK lets the start work from a
     * non-activity context.
     */
    private void handleVPNDisconnected( final Vpn.Status vpnStatus ) {
        Log.d(LOG_TAG, "handleVPNDisconnected");
        if (!vpnStatus.mDisableVpnExternalConnectionRequest) {
            Intent activityIntent = new Intent(mContext, NielsenMobileMeterActivity.class);
            ActivityUtil activityUtil = ActivityUtil.getInstance();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityUtil.launchActivity(mContext, activityIntent);
        }
    }

    /**
     * Every 3 s, counts notifications and restores the persistent notice when it appears to be
     * gone. It restores only when the count is 0, notifications are enabled, and since the last
     * restore either notifications were switched off or at least one notification was counted.
     * Example: the user turns notifications off and the listener raises its flag; once they are
     * back on, the next pass counting 0 resets both flags and restores the notice.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class NotificationManagerStickyWatchdogRunnable implements Runnable {
        public final String TAG = "NMS:Notificator:Runnable";
        boolean running;
        private final String STATUS_BAR_NOTIFICATIONS = "statusBarNotifications total: ";
        private final String MAKE_STICKY_AGAIN = "We need to show sticky again - so restarting MainForegroundService";
        private final String STATUS_BAR_NOTIFICATIONS_MORE_THAN_ZERO = "Status bar notifications more than 0 for the first time since last attempt to show sticky from settings change";
        private final MeterSdkWrapper meterSdkWrapper;
        /**
         * Only this thread reads and writes this flag, so it is kept outside the lock.
         */
        private boolean moreThanZeroNotificationsSinceLastAttemptToShowSticky = false;

        NotificationManagerStickyWatchdogRunnable(@NonNull final MeterSdkWrapper meterSdkWrapper) {
            this.meterSdkWrapper = meterSdkWrapper;
        }

        @Override
        public void run() {
            try {
                FDL.d(TAG, "onStart");

                final Map<String, List<StatusBarNotification>> statusBarNotificationsPerPackage = new HashMap<>();
                StatusBarNotification statusBarNotifications[];

                while (running) {
                    if (MeterSdk.isDeviceNotificationListenerServiceCapable(mContext)) {
                        // On listener-capable devices this counts the notifications of
                        // com.torvetia.companionapp reported through NotificationUtil. remove()
                        // consumes the entry, so a pass with no new report counts zero.
                        List<StatusBarNotification> statusBarNotificationList = notificationUtil.getStatusBarNotificationsPerPackage().remove("com.torvetia.companionapp");
                        if (statusBarNotificationList != null) {
                            statusBarNotifications = statusBarNotificationList.toArray(new StatusBarNotification[statusBarNotificationList.size()]);
                        } else {
                            statusBarNotifications = null;
                        }
                    } else {
                        // Devices without listener support count this app's own active
                        // notifications instead.
                        statusBarNotifications = mNotificationManager.getActiveNotifications();

                    }
                    int statusBarNotificationsSize = statusBarNotifications != null ? statusBarNotifications.length : 0;
                    if (statusBarNotificationsSize > 0 && !moreThanZeroNotificationsSinceLastAttemptToShowSticky) {
                        FDL.d(TAG, STATUS_BAR_NOTIFICATIONS_MORE_THAN_ZERO);
                        moreThanZeroNotificationsSinceLastAttemptToShowSticky = true;
                    }
                    // The lock makes checking and resetting the shared flags atomic against the
                    // listener loop.
                    synchronized (Notificator.this) {
                        if (statusBarNotificationsSize == 0 && mAreNotificationsEnabled && (wereNotificationsDisabledSinceLastAttemptToShowSticky || moreThanZeroNotificationsSinceLastAttemptToShowSticky)) {
                            FDL.d(TAG, MAKE_STICKY_AGAIN);
                            wereNotificationsDisabledSinceLastAttemptToShowSticky = false;
                            moreThanZeroNotificationsSinceLastAttemptToShowSticky = false;
                            boolean isMainForegroundServiceRunning = MeterSdk.isServiceRunning(mContext, "com.torvetia.odm.metersdkapplication.MainForegroundService");
                            FDL.d(TAG, "isMainForegroundServiceRunning: " + isMainForegroundServiceRunning);
                            // A running service is asked to repost through the broadcast;
                            // otherwise the service is started.
                            if (isMainForegroundServiceRunning) {
                                mContext.sendBroadcast(new Intent("com.torvetia.intent.RESTORE_PERSISTENT_NOTIFICATION"));
                            } else {
                                meterSdkWrapper.startService();
                            }
                        }
                    }

                    Thread.sleep(3000);
                }
                FDL.d(TAG, "onStop");
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Polls every 500 ms whether this app's notifications are allowed and mirrors changes into the
     * are_notifications_enabled preference. When notifications are switched off, it raises the
     * flag the watchdog waits for; only the watchdog lowers it again.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class NotificationBlockingListenerRunnable implements Runnable {
        public final String TAG = "NMS:Notificator:NotificationBlockingListenerRunnable";
        private final String ARE_NOTIFICATIONS_ENABLED = "areNotificationsEnabled: ";
        private final String APP_NOTIFICATIONS_WERE_DISABLED = "App notifications were disabled";
        boolean running;

        @Override
        public void run() {
            try {
                while (running) {
                    synchronized (Notificator.this) {
                        mAreNotificationsEnabled = true;
                        mAreNotificationsEnabled = mNotificationManager.areNotificationsEnabled();
                        // Writes the preference only when it differs, avoiding a write on every
                        // 500 ms pass.
                        if (mAreNotificationsEnabled != meterSdkParams.getBoolPref(mContext, "are_notifications_enabled")) {
                            meterSdkParams.putBoolPref(mContext, "are_notifications_enabled", mAreNotificationsEnabled);
                        }
                        if (!mAreNotificationsEnabled && !wereNotificationsDisabledSinceLastAttemptToShowSticky) {
                            FDL.d(TAG, APP_NOTIFICATIONS_WERE_DISABLED);
                            wereNotificationsDisabledSinceLastAttemptToShowSticky = true;
                        }
                    }
                    Thread.sleep(500);
                }
                FDL.d(TAG, "onStop");
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Reacts to changed preference keys and ignores null or empty ones. A retry-interval key
     * reloads all intervals. A prompt switch re-runs cancelNotification with the last known
     * status, which can post, swap or cancel the shared notice. When gateway_is_enabled turns
     * true, both Bluetooth and location notices are dismissed.
     */
    private class NotificatortMeterSdkParamChangeListener implements OnMeterSdkParamChangeListener {
        private static final String LOG_TAG = "NMS:NotificatortMeterSdkParamChangeListener";

        @Override
        public void onChanged(String key) {
            if (null != key && !key.isEmpty()) {
                if (isChanged(key)) {
                    updateNotificationRetryIntervals();
                }
                if ("compliance_prompts".equals(key)
                        || "sign_in_notification_enabled".equals(key)
                        || "app_usage_notification_enabled".equals(key)
                        || "new_eula_notification_enabled".equals(key)
                        || "permissions_notification_enabled".equals(key)
                        || "notification_access_notification_enabled".equals(key)
                        || "vpn_disconnect_notification_enabled".equals(key))
                {
                    cancelNotification(mLastKnownStatus);
                }
                else if ( "gateway_is_enabled".equals(key))
                {
                    boolean gw_enabeld = MeterSdkParams.getInstance().getBoolPref(mContext, "gateway_is_enabled", false);
                    if ( gw_enabeld ) {
                        dismissPermissionNotification(NotificationType.BT_OFF);
                        dismissPermissionNotification(NotificationType.LOCATION_OFF);
                    }
                }
            }
        }

        @Override
        public void onError(String error) {

        }


        @Override
        public String getName() {
            return LOG_TAG;
        }

        /**
         * True when key is one of the retry-interval names.
         */
        private boolean isChanged(final String key) {
            int size = meterSdkNames.NOTIFICATION_RETRY_INTERVALS.length;
            for (int i=0; i < size; i++) {
                if (meterSdkNames.NOTIFICATION_RETRY_INTERVALS[i].equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs on the Looper of the thread that created the instance and turns queued messages into
     * showNotification calls. It keeps only a weak reference, so a message that arrives after the
     * instance is collected is logged and dropped. Most cases repost the same message after that
     * kind's retry interval, forming a repeat chain; Bluetooth and location show once. arg1 must
     * hold an ordinal, not getId(), because it is decoded with values().
     */
    private static class NotificationHandler extends Handler {
        private static final MeterSdkParams params = MeterSdkParams.getInstance();
        private final String WEAK_REFERNECE_IS_NULL = "Weak reference to Notificator is null in NotificationHandler";
        private final AndroidConstants androidConstants = AndroidConstants.getInstance();
        private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        private final EulaUtil eulaUtil  = EulaUtil.getInstance();
        WeakReference<Notificator> mWeakNotificator;

        public NotificationHandler(@NonNull Notificator notificator) {
            mWeakNotificator = new WeakReference<>(notificator);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            try {

                FDL.d(LOG_TAG, "handleMessage: " + msg.toString());

                Notificator notificator = mWeakNotificator.get();

                if (null == notificator) {
                    FDL.w(LOG_TAG, WEAK_REFERNECE_IS_NULL);
                    return;
                }

                switch (msg.what) {
                    case NOTIFY_STATE_TRANSITION_MSG: {

                        // Only ACTION_NEEDED and UNREGISTERED are acted on under this code. Both
                        // reschedule with the state-transition interval at index 1.
                        NotificationType notificationType = NotificationType.values()[msg.arg1];

                        if (NotificationType.ACTION_NEEDED == notificationType) {
                            notificator.showNotification(NotificationType.ACTION_NEEDED, eulaUtil.getText(notificator.mContext,R.string.contact_notification1),  eulaUtil.getText(notificator.mContext,R.string.contact_notification2), null);

                            Message notificationMessage = Message.obtain(this, NOTIFY_STATE_TRANSITION_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL_INDEX));
                        } else if (NotificationType.UNREGISTERED == notificationType) {
                            notificator.showNotification(NotificationType.UNREGISTERED, eulaUtil.getText(notificator.mContext,R.string.inactive_notification1), eulaUtil.getText(notificator.mContext,R.string.inactive_notification2), null);

                            Message notificationMessage = Message.obtain(this, NOTIFY_STATE_TRANSITION_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL_INDEX));
                        }

                        break;
                    }

                    case NOTIFY_SIGN_IN_REMINDER_MSG: {

                        NotificationType notificationType = NotificationType.values()[msg.arg1];

                        if (NotificationType.SIGN_IN_REMINDER == notificationType) {

                            Intent notificationIntent = null;

                            // The intent from notifySignInReminder applies to this show only.
                            if (null != msg.obj) {
                                notificationIntent = (Intent)msg.obj;
                            }

                            notificator.showNotification(NotificationType.SIGN_IN_REMINDER, eulaUtil.getText(notificator.mContext,R.string.contact_notification1),  eulaUtil.getText(notificator.mContext,R.string.sign_in_reminder_notification_text), notificationIntent);

                            Message notificationMessage = Message.obtain(this, NOTIFY_SIGN_IN_REMINDER_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_SIGN_IN_RETRY_INTERVAL_INDEX));
                        }

                        break;
                    }

                    case NOTIFY_TURN_USAGE_ON_MSG: {

                        NotificationType notificationType = NotificationType.values()[msg.arg1];

                        if (NotificationType.APP_USAGE_TURN_ON_REMINDER == notificationType) {

                            // The repeat continues even when usage access is already granted; only
                            // the show itself is skipped.
                            if (!permissionsUtility.isAppUsagePermitted(notificator.mContext)) {
                                notificator.showNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER, eulaUtil.getText(notificator.mContext,R.string.usage_access_notification_text1), eulaUtil.getText(notificator.mContext,R.string.usage_access_notification_text2), null);
                            }

                            Message notificationMessage = Message.obtain(this, NOTIFY_TURN_USAGE_ON_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_APP_USAGE_RETRY_INTERVAL_INDEX));
                        }

                        break;

                    }

                    case NOTIFY_ACCEPT_NEW_EULA_MSG: {

                        NotificationType notificationType = NotificationType.values()[msg.arg1];
                        if (NotificationType.ACCEPT_NEW_EULA == notificationType) {
                            // Skips the show when the business-unit preference, which defaults to
                            // the SDK's value, equals NPM ignoring case. The repeat is still
                            // scheduled either way.
                            if (params.getStringPref(notificator.mContext, "x-odm-business-unit", MeterSdk.getBusinessUnit(notificator.mContext)).compareToIgnoreCase("NPM")!= 0){
                                notificator.showNotification(NotificationType.ACCEPT_NEW_EULA, eulaUtil.getText(notificator.mContext,R.string.contact_notification1), notificator.getEulaMessage(), null);
                            }

                            Message notificationMessage = Message.obtain(this, NOTIFY_ACCEPT_NEW_EULA_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_NEW_EULA_RETRY_INTERVAL_INDEX));
                        }

                        break;

                    }

                    case NOTIFY_TURN_PERMISSIONS_ON_MSG: {

                        NotificationType notificationType = NotificationType.values()[msg.arg1];

                        if (NotificationType.TURN_PERMISSIONS_ON_REMINDER == notificationType) {
                            notificator.showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER, eulaUtil.getText(notificator.mContext,R.string.contact_notification1), eulaUtil.getText(notificator.mContext,R.string.permission_notification2), null);

                            Message notificationMessage = Message.obtain(this, NOTIFY_TURN_PERMISSIONS_ON_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_PERMISSIONS_RETRY_INTERVAL_INDEX));
                        }

                        break;

                    }

                    case NOTIFY_VPN_DISCONNECTED_MSG: {

                        NotificationType notificationType = NotificationType.values()[msg.arg1];

                        if (NotificationType.VPN_DISCONNECTED == notificationType) {
                            notificator.showNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getText(notificator.mContext,R.string.vpn_notification1), eulaUtil.getText(notificator.mContext,R.string.vpn_notification2), null);
                            // The next VPN repeat is queued before handleVPNDisconnected runs, so
                            // the chain continues even if starting the activity throws into the
                            // catch below.
                            sendMessageDelayed(getVpnDisconnectedMessage(this), notificator.getNotificationRetryInterval(notificator.NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INDEX));
                            // while the message is displayed, handle disconnected events from the sdk
                            notificator.handleVPNDisconnected();
                        }

                        break;

                    }
                    case NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG : {
                        NotificationType notificationType = NotificationType.values()[msg.arg1];

                        if (NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER == notificationType) {
                            notificator.showNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER, eulaUtil.getText(notificator.mContext,R.string.contact_notification1), eulaUtil.getText(notificator.mContext,R.string.notification_access_notification_text), null);
                            Message notificationMessage = Message.obtain(this, NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG);
                            notificationMessage.arg1 = notificationType.ordinal();
                            sendMessageDelayed(notificationMessage, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_NOTIFICATION_ACCESS_RETRY_INTERVAL_INDEX));
                        }
                        break;
                    }
                    case NOTIFY_BLUETOOTH_OFF_MSG : {
                        NotificationType notificationType = NotificationType.values()[msg.arg1];
                        if (NotificationType.BT_OFF == notificationType) {
                            notificator.showNotification(NotificationType.BT_OFF,
                                    eulaUtil.getText( notificator.mContext, R.string.reenable_bluetooth_title),
                                    eulaUtil.getText(notificator.mContext, R.string.reenable_bluetooth_message), null);
                        }
                        break;
                    }
                    case NOTIFY_LOCATION_OFF_MSG : {
                        NotificationType notificationType = NotificationType.values()[msg.arg1];
                        if (NotificationType.LOCATION_OFF == notificationType) {
                            notificator.showNotification(NotificationType.LOCATION_OFF,
                                    eulaUtil.getText( notificator.mContext, R.string.settings_location_enable),
                                    eulaUtil.getText(notificator.mContext, R.string.settings_off_location_permission_home_enable),
                                    null);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions are reported through CrashlyticsUtil and swallowed. In cases that
                // show before rescheduling, a throw from showNotification leaves no next message,
                // which ends that chain.
                CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", e);
            }
        }
    }

    /**
     * Every type except ACTIVE and UNREGISTERED counts as a prompt, including ACTION_NEEDED,
     * SIGN_IN_REMINDER, BT_OFF and LOCATION_OFF, so all of them compete for the one prompt slot.
     */
    private boolean isCompliancePrompt(final NotificationType type) {
        return type != NotificationType.ACTIVE && type != NotificationType.UNREGISTERED;
    }

    /**
     * Reports whether prev is type. When it is, prev goes back into mCompliancePrompt, which
     * cancelNotification had cleared. A null prev never matches.
     */
    private boolean notificationAlreadyExists(final NotificationType prev, final NotificationType type) {
        boolean res = (prev != null && prev == type);
        if (res)
            mCompliancePrompt = prev;
        return res;
    }

    /**
     * Reads the per-type switch, which defaults to true. VPN_DISCONNECTED also needs
     * feature_flag_vpn. Types with no case, such as ACTIVE, UNREGISTERED, BT_OFF and LOCATION_OFF,
     * give false.
     */
    private boolean isNotificationEnabled(final NotificationType type) {

        boolean notificationEnabled = false;

        switch (type) {
            case ACTION_NEEDED:
                notificationEnabled = meterSdkParams.getBoolPref(mContext, "action_needed_notification_enabled", true);
                break;

            case SIGN_IN_REMINDER:
                notificationEnabled = meterSdkParams.getBoolPref(mContext, "sign_in_notification_enabled", true);
                break;

            case APP_USAGE_TURN_ON_REMINDER:
                notificationEnabled = meterSdkParams.getBoolPref(mContext, "app_usage_notification_enabled", true);
                break;

            case ACCEPT_NEW_EULA:
                notificationEnabled = meterSdkParams.getBoolPref(mContext, "new_eula_notification_enabled", true);
                break;

            case TURN_PERMISSIONS_ON_REMINDER:
                notificationEnabled = meterSdkParams.getBoolPref(mContext, "permissions_notification_enabled", true);
                break;

            case NOTIFICATION_ACCESS_TURN_ON_REMINDER:
                notificationEnabled = meterSdkParams.getBoolPref(mContext, "notification_access_notification_enabled", true);
                break;

            case VPN_DISCONNECTED:
                if (PermissionsUtility.getInstance().isFeatureFlagEnable(mContext, "feature_flag_vpn")) {
                    notificationEnabled = meterSdkParams.getBoolPref(mContext, "vpn_disconnect_notification_enabled", true);
                }
                break;

            default:
                break;
        }

        FDL.d(LOG_TAG, "isNotificationEnabled - " + type.toString() + ": " + notificationEnabled);

        return notificationEnabled;
    }

    /**
     * True when the current login helper is the one compared below, or when the country-code
     * preference is non-empty and LocaleUtils.isITAM accepts it. A true result also clears queued
     * reminder messages, so a gate that says no also stops running chains.
     */
    private boolean notificationsDisabledItam() {

        // notifications are disabled for the okta login helper or for ITAM countries
        String countryId = meterSdkParams.getStringPref(mContext, "x-odm-country-code", null);
        LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        boolean oktaLoginHelper = loginHelperFactory.getLoginHelper() == loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER;
        FDL.d(LOG_TAG, "notificationsDisabledItam, countryId: " + countryId + ", oktaLoginHelper: " + oktaLoginHelper);
        boolean disabledItam = (oktaLoginHelper || (!TextUtils.isEmpty(countryId) && LocaleUtils.getInstance().isITAM(countryId)));

        if (disabledItam) {
            clearHandlerMessages();
        }
        return disabledItam;
    }

    /**
     * Removes six kinds of queued message. Notification-access, Bluetooth and location messages
     * stay queued.
     */
    private void clearHandlerMessages() {
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_STATE_TRANSITION_MSG);
            mNotificationHandler.removeMessages(NOTIFY_SIGN_IN_REMINDER_MSG);
            mNotificationHandler.removeMessages(NOTIFY_TURN_USAGE_ON_MSG);
            mNotificationHandler.removeMessages(NOTIFY_ACCEPT_NEW_EULA_MSG);
            mNotificationHandler.removeMessages(NOTIFY_TURN_PERMISSIONS_ON_MSG);
            mNotificationHandler.removeMessages(NOTIFY_VPN_DISCONNECTED_MSG);
        }
    }
}
