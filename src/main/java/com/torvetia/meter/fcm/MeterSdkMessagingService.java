package com.torvetia.meter.fcm;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;

import java.util.Objects;

import nielsen.metersdk.fdl.FDL;

public class MeterSdkMessagingService extends FirebaseMessagingService {

    private final String FROM = "From: ";
    private static final String TAG = "NMS:FcmMessagingService";
    /**
     * Process messages from FCM.
     * In this method, the FCM message checks for the "isForegroundService"-property.
     * <p> Based on the result, the MeterSdk will launch into a Foreground service by
     * calling the 'coldStartGateway'-method.
     * @param remoteMessage message
     */
    @WorkerThread
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        FDL.d(TAG, "FCM Priority: " + remoteMessage.getPriority() + "-" + remoteMessage.getOriginalPriority());
        runOnUiThread(() -> {
            if (remoteMessage.getData().containsKey("isForegroundService")) {
                if (Objects.equals(remoteMessage.getData().get("isForegroundService"), "true")) {
                    GatewayAdapter.getInstance(this).coldStartGateway();
                }
            }
        });
        FDL.d(TAG, FROM + remoteMessage.getFrom());

    }
    /**
     * Utility to run a runnable via the UI thread, used by onMessageReceived
     * @param runnable The runnable to run
     */
    private void runOnUiThread(@NonNull final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
