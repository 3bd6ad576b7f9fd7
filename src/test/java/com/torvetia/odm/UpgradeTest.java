package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.SignInActivity;
import com.torvetia.odm.utilities.UpgradeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.MeterSdk;

/**
 * An updated app upgrades at the splash: the upgrade message to the server, its progress on the
 * splash, then the next screen; failures are retried or forget the panelist.
 */
public class UpgradeTest extends AppTestBase {

    /** Each text the splash's upgrade message showed, in order. */
    private final List<String> shown = new ArrayList<>();

    /** The app as an update leaves it: the meter version it last ran is an older one. */
    private void updated() {
        params.putStringPref(app, "meter_version", "2.9.0");
        params.putStringPref(app, "saved_meter_version", "2.9.0");
    }

    /** Starts the splash as the launcher does, recording its upgrade message. */
    private void splash() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, NielsenMobileMeter.class);
        ActivityController<NielsenMobileMeter> splash = Robolectric.buildActivity(NielsenMobileMeter.class, main);
        activities.add(splash);
        ((TextView) splash.create().get().findViewById(R.id.upgrade_message)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        splash.start().postCreate(null).resume().visible();
    }

    private boolean posted(int text) {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (app.getString(text).equals(String.valueOf(shadowOf(notification).getContentText()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anUpdatedAppUpgradesAtTheSplashAndGoesOnToTheMainScreen() throws Exception {
        register();
        server.setUpgradeParams(new JSONObject().put("heartbeat_interval", "3600000"));
        updated();
        splash();
        awaitNext(NielsenMobileMeterActivity.class);
        assertEquals(1, server.received("/upgrade").size());
        assertEquals(3600000L, params.getLongPref(app, "heartbeat_interval"));
        assertEquals(MeterSdk.getMeterVersion(app, "com.torvetia.companionapp"), params.getStringPref(app, "saved_meter_version"));
        assertFalse(UpgradeUtil.getInstance().isUpgrading());
        // The progress broadcast reached the message, which is cleared on leaving.
        assertTrue(shown.contains(app.getString(R.string.upgrading_loading)));
        assertEquals("", shown.get(shown.size() - 1));
        assertEquals(app.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsAreRetriedWithBackOffAndOtherFailuresForgetThePanelist() throws Exception {
        register();
        server.setUpgradeStatus(503);
        updated();
        splash();
        await(() -> shown.contains(app.getString(R.string.upgrade_no_connection)));
        assertEquals(1, params.getIntPref(app, "retry_count"));
        // The first retry waits twice the retry interval (a minute); it says so on the splash.
        idle(Duration.ofSeconds(119));
        assertFalse(shown.contains(app.getString(R.string.upgrading_config)));
        // The retry gets nothing to set (-801), which is not retried.
        server.setUpgradeStatus(200);
        idle(Duration.ofSeconds(1));
        assertTrue(shown.contains(app.getString(R.string.upgrading_config)));
        awaitNext(SignInActivity.class);
        assertEquals(2, server.received("/upgrade").size());
        assertNull(params.getStringPref(app, "panelist_id"));
        assertEquals(0, params.getIntPref(app, "retry_count"));
        assertEquals(app.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());

        // An upgrade started at screen-on fails without a panelist (-910) and tells the user.
        assertFalse(posted(R.string.contact_notification2));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> posted(R.string.contact_notification2));
    }

    @Test
    public void anUpgradeAtScreenOnCountsEachServerErrorOnceAndWaitsLongerEachTime() throws Exception {
        register();
        server.setUpgradeStatus(503);
        updated();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> params.getIntPref(app, "retry_count") > 0);
        assertEquals(1, params.getIntPref(app, "retry_count"));
        // The first retry waits twice the retry interval (a minute), as the splash's does.
        idle(Duration.ofSeconds(119));
        assertEquals(1, server.received("/upgrade").size());
        idle(Duration.ofSeconds(1));
        await(() -> params.getIntPref(app, "retry_count") == 2);
        assertEquals(2, server.received("/upgrade").size());
        // The next retry gets nothing to set, which ends the upgrade.
        server.setUpgradeStatus(200);
        idle(Duration.ofSeconds(180));
        await(() -> !UpgradeUtil.getInstance().isUpgrading());
    }
}
