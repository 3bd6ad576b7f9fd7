package com.torvetia.odm.companion.util.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.torvetia.odm.R
import com.torvetia.odm.companion.ui.web.WebViewActivity

import nielsen.metersdk.fdl.FDL

/**
 * The companion's push messages (the meter's messaging service hands them on in companion mode):
 * each one is shown as a notification that opens the companion web app on its push notifications
 * (the "notification_navigate" extra, which initBridge turns into openPushNotification).
 */
class NCAFirebaseMessaging(private val context: Context) {

    companion object {
        private const val TAG = "NCAFirebaseMessaging"
        const val CHANNEL_ID = "Push Notifications"
        const val PUSH_NOTIFICATION_REQUEST_CODE = 6744
    }

    fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"]
        FDL.d(TAG, "Push message from ${remoteMessage.from}: $title")
        val intent = Intent(context, WebViewActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("notification_navigate", true)
        val pendingIntent = PendingIntent.getActivity(
            context,
            PUSH_NOTIFICATION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon_nmp)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        notificationManager.notify(remoteMessage.messageId.hashCode(), notification)
    }
}
