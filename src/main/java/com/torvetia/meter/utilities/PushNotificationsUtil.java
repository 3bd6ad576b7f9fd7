package com.torvetia.meter.utilities;

import android.content.Context;

import com.torvetia.meter.models.PushNotification;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The push notifications shown to the user, kept in order in the parameter "push_notifications",
 * one JSON text each.
 */
public class PushNotificationsUtil {

    private static final PushNotificationsUtil instance = new PushNotificationsUtil();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    public static PushNotificationsUtil getInstance() {
        return instance;
    }

    public synchronized void addNotification(Context context, PushNotification notification) {
        List<String> notifications = params.getParamValuesKeepOrder(context, "push_notifications");
        notifications.add(notification.toJSON().toString());
        params.setParamValuesKeepOrder(context, "push_notifications", notifications);
    }

    /**
     * The stored notifications in their order; an entry that cannot be read is left out.
     */
    public synchronized List<PushNotification> loadNotifications(Context context) {
        List<PushNotification> notifications = new ArrayList<>();
        for (String json : params.getParamValuesKeepOrder(context, "push_notifications")) {
            PushNotification notification = PushNotification.fromJSON(json);
            if (notification != null) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /**
     * Replaces the stored notifications with these, in this order.
     */
    public synchronized void saveNotifications(Context context, List<PushNotification> notifications) {
        List<String> values = new ArrayList<>();
        for (PushNotification notification : notifications) {
            values.add(notification.toJSON().toString());
        }
        params.setParamValuesKeepOrder(context, "push_notifications", values);
    }
}
