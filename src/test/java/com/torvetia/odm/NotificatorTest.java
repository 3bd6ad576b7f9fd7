package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.torvetia.odm.metersdkapplication.Notificator;

import org.junit.Test;

import java.time.Duration;

/**
 * The app's notifications: each posts on its channel with its texts, and is cancelled.
 */
public class NotificatorTest extends AppTestBase {

    /** The posted notification whose text is the string, or null. */
    private Notification posted(int text) {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (app.getString(text).equals(String.valueOf(shadowOf(notification).getContentText()))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void remindersAndStatusNotificationsPostOnTheirChannelsAndCancel() throws Exception {
        // Registered, with the EULA accepted: no EULA prompt holds the notification.
        register();
        Notificator notificator = Notificator.getInstance(app);
        notificator.notifySignInReminder();
        idle(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.channel_id_new), posted(R.string.sign_in_reminder_notification_text).getChannelId());
        notificator.cancelSignInReminder();
        assertNull(posted(R.string.sign_in_reminder_notification_text));

        notificator.notifyActionNeeded();
        idle(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.channel_id_new), posted(R.string.contact_notification2).getChannelId());

        notificator.notifyUnregistered();
        idle(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.inactive_notification1),
                String.valueOf(shadowOf(posted(R.string.inactive_notification2)).getContentTitle()));

        // VPN prompts are on when the server's configuration turns on the VPN feature.
        params.putBoolPref(app, "feature_flag_vpn", true);
        notificator.notifyVpnDisconnected();
        idle(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.channel_id_max_priority), posted(R.string.vpn_notification2).getChannelId());
        notificator.cancelVPNDisconnectedReminder();
        assertNull(posted(R.string.vpn_notification2));
    }

    @Test
    public void aPromptKeepsTheSlotFromLesserOnesAndEachMissingAccessGetsItsOwnReminder() throws Exception {
        register();
        Notificator notificator = Notificator.getInstance(app);
        // Notification access is the one thing missing: its own reminder says so.
        params.putBoolPref(app, "feature_flag_permission_notification", true);
        notificator.handleNotReady();
        idle(Duration.ofSeconds(1));
        assertNotNull(posted(R.string.notification_access_notification_text));
        notificator.cancelNotificationAccessReminder();

        // The VPN prompt outranks the permissions reminder, which leaves it on screen.
        params.putBoolPref(app, "feature_flag_vpn", true);
        notificator.notifyVpnDisconnected();
        idle(Duration.ofSeconds(1));
        notificator.notifyTurnPermissionsOnReminder();
        idle(Duration.ofSeconds(1));
        assertNotNull(posted(R.string.vpn_notification2));
        assertNull(posted(R.string.permission_notification2));
    }
}
