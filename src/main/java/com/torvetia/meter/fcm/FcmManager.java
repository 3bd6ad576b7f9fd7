package com.torvetia.meter.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.meter.MeterSdkWrapperConstants;

import java.util.Map;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Class to manage receiving messages from the Firebase Cloud Messaging (FCM) server.
 *
 */
public class FcmManager {
    private final String TAG = "NMS:FcmManager";
    private final String MESSAGE_DATA_PAYLOAD = "Message data payload: ";
    private final String MESSAGE_NOTIFICATION_TITLE = "Message Notification Title: ";
    private final String MESSAGE_NOTIFICATION_BODY = ", Message Notification Body: ";
    private final String SAVE_MASTER_TOKEN = "Save master token: ";
    private final String FCM_IS_NOT_RUNNING = "FCM manager is not running!";
    private final String FIREBASE_TOKEN = "FirebaseInstanceId token: ";
    private static final FcmManager instance = new FcmManager();
    private boolean mRunning = true;

    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();

    /**
     * Return singleton instance of class FcmManager.
     */
    public static FcmManager getInstance() {
        return instance;
    }

    /**
     * Method to save master token
     * @param context The context
     * @param token String value of token (null before retrieved from the server)
     */
    void saveMasterToken(@NonNull final Context context, @NonNull final String token) {
        FDL.d(TAG, SAVE_MASTER_TOKEN + token);
        MeterSdkParams.getInstance().putStringPref(context, "fcm.token", token);
        MeterSdk.fcmTokenRefreshed(token);
    }

    /**
     * Start method
     */
    public void start() {
        mRunning = true;
    }

    /**
     * Stop method
     */
    public void stop() {
        mRunning = false;
    }

    /**
     * Returns true if service is running, false otherwise
     * @return true if running, false otherwise
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Process messages from FCM. (data and/or notification)
     * @param remoteMessage message
     */
    void handleRemoteMessage(@NonNull final RemoteMessage remoteMessage) {

        if (!isRunning()) {
            FDL.w(TAG, FCM_IS_NOT_RUNNING);
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            sb.delete(0, sb.length());
            sb.append(MESSAGE_DATA_PAYLOAD);
            sb.append(data);
            FDL.d(TAG, sb.toString());
            MeterSdk.fcmDataMessage(data);
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            sb.delete(0, sb.length());
            FDL.d(TAG, sb.append(MESSAGE_NOTIFICATION_TITLE)
                    .append(notification.getTitle())
                    .append(MESSAGE_NOTIFICATION_BODY)
                    .append(notification.getBody()).toString());
            MeterSdk.fcmNotificationMessage(notification);
        }
    }

    /**
     * Reads FCM token on Init()
     * @param context The context
     */
    public void init(@NonNull final Context context){
        String refreshedToken = MeterSdkParams.getInstance().getStringPref(context, "fcm.token");
        FDL.d(TAG, FIREBASE_TOKEN + refreshedToken);
        if (refreshedToken != null) {
            FDL.d(TAG, FIREBASE_TOKEN + refreshedToken);
        }else {
            FDL.e(TAG, FIREBASE_TOKEN+ "Was Null");
        }
    }
}
