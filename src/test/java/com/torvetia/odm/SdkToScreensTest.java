package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.odm.meter.EMMMeterSdk;
import com.torvetia.odm.meter.EMMMeterSdkWrapperListener;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.SignInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The meter SDK's calls to the app's UI (EMMMeterSdkWrapperListener, as the foreground service
 * builds it) reach the screen in front through its MeterSdkActivityReceiver; EMMMeterSdk starts
 * and stops the service.
 */
public class SdkToScreensTest extends AppTestBase {
    private final EMMMeterSdkWrapperListener listener = new EMMMeterSdkWrapperListener(app, PostLoginHelperFactory.getInstance());

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theSdksDialogsShowOnTheScreenInFront() throws Exception {
        signInScreen();
        listener.displayAlertDialog(403, MeterAppMessageType.GENERAL_FAILURE.getValue(), R.string.ok);
        idle(java.time.Duration.ofMillis(200));
        assertEquals(app.getString(R.string.error_403_text), dialogText());
        listener.displayErrorDialog(406, null);
        idle(java.time.Duration.ofMillis(200));
        assertEquals(app.getString(R.string.multi_dev_error_406_text), dialogText());
        listener.displayMultiDialog(405);
        idle(java.time.Duration.ofMillis(200));
        assertEquals(app.getString(R.string.panelist_validation_error), dialogText());
        listener.displayMultiDeviceDialog("Pixel", null);
        idle(java.time.Duration.ofMillis(200));
        assertEquals(app.getString(R.string.multi_dev_ok_text1, "Pixel"), dialogText());
        // The progress shows only while a login runs.
        params.putBoolPref(app, "SigningIn", true);
        listener.displayProgressDialog("login");
        idle(java.time.Duration.ofMillis(200));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSdkMovesTheScreens() throws Exception {
        Activity main = register();
        params.putIntPref(app, "status", MeterUIInteractions.Status.INACTIVE.ordinal());
        listener.updateUIState();
        idle(java.time.Duration.ofMillis(200));
        assertEquals(app.getString(R.string.action_required_text), ((TextView) main.findViewById(R.id.statusTitle)).getText().toString());
        listener.showSignInUI();
        awaitNext(SignInActivity.class);
        listener.closeApp();
        idle(java.time.Duration.ofMillis(200));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSdkStartsAndStopsTheService() throws Exception {
        register();
        shadowOf(app).clearStartedServices();
        // Not running any more (the SDK stopped it), it is started again.
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(java.util.List.of());
        new EMMMeterSdk(app).start();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MainForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        new EMMMeterSdk(app).stop();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MainForegroundService.class.getName(), stopped.getComponent().getClassName());
    }
}
