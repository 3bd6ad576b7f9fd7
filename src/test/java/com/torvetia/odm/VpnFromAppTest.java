package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.torvetia.odm.metersdkapplication.PermissionsActivity;
import com.valrelor.BuffaloVpnService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.meters.EMMVpnMeter;
import standin.tun.ShadowProtectingVpnService;
import standin.tun.ShadowVpnServiceBuilder;
import standin.tun.TunDevice;

/**
 * The VPN as the app brings it up: the user's consent asked for by the onboarding and by Home,
 * the tunnel (the TUN device stand-in) up, and the legacy VPN's restart on unlock.
 */
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowProtectingVpnService.class})
public class VpnFromAppTest extends AppTestBase {
    private final Intent consent = new Intent("android.net.vpn.CONSENT");
    private final List<ServiceController<BuffaloVpnService>> tunnels = new ArrayList<>();

    @After
    public void closeTunnels() throws Exception {
        for (ServiceController<BuffaloVpnService> tunnel : tunnels) {
            tunnel.destroy();
        }
        if (TunDevice.current() != null) {
            TunDevice.current().close();
        }
    }

    /** The VPN service that the app started, run as Android runs it; null when none was started. */
    private BuffaloVpnService runVpnService() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (BuffaloVpnService.class.getName().equals(started.getComponent().getClassName())) {
                ServiceController<BuffaloVpnService> tunnel = Robolectric.buildService(BuffaloVpnService.class, started);
                tunnels.add(tunnel);
                return tunnel.create().startCommand(0, 1).get();
            }
        }
        return null;
    }

    /** The system's consent screen, started by the activity for its result, is answered OK. */
    private void allow(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(consent, asked.intent);
        assertEquals(Vpn.REQUEST_USER_ACCEPT, asked.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        back(activity);
    }

    @Test
    public void theOnboardingsVpnStepAndHomesVpnActionAskForConsentAndBringTheTunnelUp() throws Exception {
        // The panel has the VPN on; the user has given the runtime permissions but not the VPN.
        params.putBoolPref(app, "feature_flag_vpn", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowVpnService.setPrepareResult(consent);
        Activity main = register();
        Activity onboarding = awaitNext(PermissionsActivity.class);
        click(onboarding, R.id.continueButton);

        assertEquals(app.getString(R.string.vpn_title), text(onboarding, R.id.contentTitle));
        click(onboarding, R.id.nextButton);
        allow(onboarding);
        BuffaloVpnService first = runVpnService();
        assertNotNull(TunDevice.current());
        assertTrue(MeterSdk.getVpnStatus().isConnected());
        assertEquals(app.getString(R.string.congrats_title), text(onboarding, R.id.congratsTitle));

        // The user takes the VPN away; Home asks for it again.
        ShadowVpnService.setPrepareResult(consent);
        first.onRevoke();
        idle(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.enable_permission_button_text), text(main, R.id.actionButton));
        click(main, R.id.actionButton);
        allow(main);
        assertNotNull(runVpnService());
        assertTrue(MeterSdk.getVpnStatus().isConnected());
        assertEquals(app.getString(R.string.status_active), text(main, R.id.statusTitle));
    }

    @Test
    public void theLegacyVpnIsRestartedOnUnlockOnceItsIntervalHasPassedFromTheFirstUnlock() throws Exception {
        params.putBoolPref(app, "feature_flag_vpn", true);
        params.putBoolPref(app, "app_reset_vpn_enable", true);
        params.putLongPref(app, "app_reset_vpn_interval", 500L, Long.MIN_VALUE, Long.MAX_VALUE);
        ShadowVpnService.setPrepareResult(null);
        register();
        shadowOf(app).clearStartedServices();
        assertTrue(MeterSdk.getVpn().connectQuietly());
        assertNotNull(runVpnService());
        TunDevice tunnel = TunDevice.current();

        // The first unlock starts the interval.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(600);
        int heartbeats = server.received("/heartbeat").size();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(Duration.ofSeconds(1));

        // The tunnel is closed and opened again, and the server hears of the restart.
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals(EMMVpnMeter.ACTION_DISCONNECT, disconnect.getAction());
        tunnels.get(0).withIntent(disconnect).startCommand(0, 2);
        assertNotNull(runVpnService());
        assertNotSame(tunnel, TunDevice.current());
        assertTrue(MeterSdk.getVpnStatus().isConnected());
        await(() -> server.received("/heartbeat").stream().skip(heartbeats).anyMatch(body -> body.contains("vpn_restart")));
    }
}
