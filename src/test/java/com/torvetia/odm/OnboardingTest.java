package com.torvetia.odm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.provider.Settings;

import com.torvetia.odm.metersdkapplication.PermissionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import nielsen.metersdk.meters.media.session.MeterNotificationListenerService;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The onboarding that the application opens over the main screen while a setup step is off.
 */
public class OnboardingTest extends AppTestBase {
    private static final String[] RUNTIME = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int[] RUNTIME_NAMES = {R.string.permission_phone_name,
            R.string.permission_fine_location_name, R.string.permission_coarse_location_name};

    /** The panel has usage access on; the device has its settings, with the access off. */
    private void usageAccessOff() {
        usageAccessSettings();
        usageAccess(AppOpsManager.MODE_DEFAULT);
    }

    private boolean heartbeatSent(String reason) {
        return server.received("/heartbeat").stream().anyMatch(body -> body.contains(reason));
    }

    @Test
    public void theOnboardingWalksEachStepAndIsNotOpenedAgainOnceAllAreOn() throws Exception {
        // The panel has usage access, notification access and the VPN on.
        usageAccessOff();
        params.putBoolPref(app, "feature_flag_permission_notification", true);
        params.putBoolPref(app, "feature_flag_vpn", true);
        Activity main = register();
        Activity onboarding = awaitNext(PermissionsActivity.class);

        assertEquals(app.getString(R.string.disclaimer_title), text(onboarding, R.id.disclaimerTitle));
        click(onboarding, R.id.continueButton);
        assertTrue(PermissionsUtility.getInstance().isDisclaimerAccepted(app));

        // Usage access: Next opens its settings, where the user turns it on.
        assertEquals(app.getString(R.string.app_usage_title), text(onboarding, R.id.contentTitle));
        click(onboarding, R.id.nextButton);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(onboarding).getNextStartedActivity().getAction());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        back(onboarding);

        // The runtime permissions, one at a time.
        for (int i = 0; i < RUNTIME.length; i++) {
            assertEquals(app.getString(RUNTIME_NAMES[i]), text(onboarding, R.id.permissionName));
            click(onboarding, R.id.acceptButton);
            ShadowActivity.IntentForResult request = shadowOf(onboarding).getNextStartedActivityForResult();
            assertArrayEquals(new String[]{RUNTIME[i]}, request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            shadowOf(app).grantPermissions(RUNTIME[i]);
            answer(onboarding, request);
        }

        // Notification access: Next opens its settings, where the user turns it on.
        assertEquals(app.getString(R.string.notification_access_title), text(onboarding, R.id.contentTitle));
        click(onboarding, R.id.nextButton);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MeterNotificationListenerService.class).flattenToString());
        back(onboarding);

        // The VPN, which the user allowed before: its service starts at once.
        assertEquals(app.getString(R.string.vpn_title), text(onboarding, R.id.contentTitle));
        ShadowVpnService.setPrepareResult(null);
        click(onboarding, R.id.nextButton);
        assertEquals("com.valrelor.BuffaloVpnService", shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(app.getString(R.string.congrats_title), text(onboarding, R.id.congratsTitle));
        click(onboarding, R.id.continueButton);
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        for (String pref : new String[]{"app_usage_accepted_at_initial_setup", "notification_access_accepted_at_initial_setup",
                "congrats_msg_accepted_at_initial_setup"}) {
            assertTrue(pref, params.getBoolPref(app, pref, false));
        }
        await(() -> heartbeatSent("app_usage") && heartbeatSent("nls_permission") && heartbeatSent("vpn_permission")
                && heartbeatSent("onboarding_complete"));

        // With all on, the main screen does not open the onboarding again.
        shadowOf(app).clearNextStartedActivities();
        back(main);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void usageAccessLeftOffIsAskedForAgainOnlyWhileItIsMandatory() throws Exception {
        // The panel requires usage access: coming back without it, the user is asked again.
        usageAccessOff();
        params.putBoolPref(app, "is_app_usage_permission_mandatory", true);
        register();
        Activity onboarding = awaitNext(PermissionsActivity.class);
        click(onboarding, R.id.continueButton);
        click(onboarding, R.id.nextButton);
        back(onboarding);
        assertEquals(app.getString(R.string.app_usage_title), text(onboarding, R.id.contentTitle));
        assertFalse(params.getBoolPref(app, "app_usage_accepted_at_initial_setup", false));

        // Once the panel no longer requires it, Next lets the user go on without it.
        params.putBoolPref(app, "is_app_usage_permission_mandatory", false);
        click(onboarding, R.id.nextButton);
        back(onboarding);
        assertEquals(app.getString(R.string.permission_phone_name), text(onboarding, R.id.permissionName));
    }
}
