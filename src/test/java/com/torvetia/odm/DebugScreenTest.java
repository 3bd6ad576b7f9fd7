package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.TestMeterSdkActivity;
import com.torvetia.odm.metersdkapplication.ViewLogActivity;
import com.valrelor.BuffaloVpnService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nielsen.metersdk.utilities.MeterSdkConstants;

/**
 * The debug screen (TestMeterSdkActivity), which Home opens in non-production builds.
 */
public class DebugScreenTest extends AppTestBase {

    /** The meter engine's state. */
    private String state() {
        return params.getStringPref(app, "meter_state_output_string");
    }

    private void press(Activity screen, int button, String state) throws InterruptedException {
        screen.findViewById(button).performClick();
        await(() -> state.equals(state()));
    }

    /** Starts a background job of the screen, again while the one before it still runs ("Not Ready"). */
    private void start(Activity screen, int button) throws InterruptedException {
        do {
            ShadowToast.reset();
            Thread.sleep(10);
            screen.findViewById(button).performClick();
        } while ("Not Ready".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The actions (or else the classes) of the services the app started since the last call. */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
        }
        return started;
    }

    private void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDebugScreensButtonsDriveTheMeterAndItsLogIsShown() throws Exception {
        params.putBoolPref(app, "feature_flag_vpn", true);
        Activity main = register();
        // Home shows and wires its debug button only when BuildConfig.serverConfigType is not PROD
        // (this build's); the button starts the screen with this intent.
        assertEquals(View.GONE, main.findViewById(R.id.button_status_debug).getVisibility());
        Activity debug = next(new Intent(main, TestMeterSdkActivity.class));

        // The VPN switch asks for the user's consent (request 1); given, it connects the VPN.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        shadowOf(app).clearNextStartedActivities();
        startedServices();
        CompoundButton vpnSwitch = debug.findViewById(R.id.switchConnectVpn);
        vpnSwitch.setChecked(true);
        ShadowActivity.IntentForResult consent = shadowOf(debug).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(debug).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(startedServices().contains(BuffaloVpnService.class.getName()));
        assertTrue(vpnSwitch.isChecked());

        press(debug, R.id.buttonOff, "meterOff");
        press(debug, R.id.buttonOn, "fullyFunctional");
        press(debug, R.id.buttonSilentOn, "silent");
        press(debug, R.id.buttonSilentOff, "fullyFunctional");
        press(debug, R.id.buttonUnreg, "unregistered");
        press(debug, R.id.buttonReg, "fullyFunctional");

        // The emulated EULA update (German) asks for the EULA again.
        ((CompoundButton) debug.findViewById(R.id.checkboxDeEula)).setChecked(true);
        press(debug, R.id.buttonEulaUpdate, "eula");

        ((CompoundButton) debug.findViewById(R.id.switchBusinessUnit)).setChecked(true);
        assertEquals("IMI", params.getStringPref(app, "x-odm-business-unit"));

        // Aggressive collection sets every collection interval to a minute.
        ((CompoundButton) debug.findViewById(R.id.switchAgrMode)).setChecked(true);
        awaitToast("Restarted Collection");
        for (String interval : MeterSdkConstants.getInstance().METER_ID_AS_INDEX_TO_PARAM_NAME) {
            if (interval != null) {
                assertEquals(60000L, params.getLongPref(app, interval));
            }
        }

        shadowOf(app).clearNextStartedActivities();
        start(debug, R.id.sendDBButton);
        awaitToast("Email Sent");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The copy is shared through the app's file provider, which the mail app can read.
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        try (InputStream copy = app.getContentResolver().openInputStream(attached)) {
            assertTrue(copy.read() != -1);
        }

        start(debug, R.id.getFdlButton);
        awaitToast("FDL saved to internal storage");
        assertTrue(startedServices().contains("com.torvetia.metersdk.fdl.ACTION_STORE"));

        // The collected data is written as JSON to the Testing folder.
        File json = new File(app.getFilesDir(), "Testing");
        start(debug, R.id.getJsonButton);
        await(() -> json.list() != null && Arrays.stream(json.list()).anyMatch(name -> name.endsWith(".json")));

        // The log viewer shows the diagnostic log's entries as text.
        debug.findViewById(R.id.viewLogButton).performClick();
        Activity log = awaitNext(ViewLogActivity.class);
        ScrollView scroll = (ScrollView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.contains("makeToast: Email Sent"));
    }
}
