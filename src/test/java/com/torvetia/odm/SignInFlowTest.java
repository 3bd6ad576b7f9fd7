package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.app.AlertDialog;

import com.torvetia.odm.metersdkapplication.DeviceListActivity;
import com.torvetia.odm.metersdkapplication.EulaActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.tdcp.TdcpServer;

/**
 * Sign-in and the EULA, from the app's start.
 */
public class SignInFlowTest extends AppTestBase {

    private Activity submit(String email, String password) throws Exception {
        Activity signIn = signInScreen();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.ok_button).performClick();
        return signIn;
    }

    private static String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void aMalformedAddressIsRefusedWithoutALogin() throws Exception {
        submit("anna.example.com", "secret");
        idle(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.incorrect_email_address), latestDialogText());
        assertTrue(server.received("/plv").isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheRetryDialog() throws Exception {
        submit("anna@example.com", "wrong");
        String retry = app.getString(R.string.error_401_incorrect_cred_text);
        await(() -> retry.equals(latestDialogText()));
        assertEquals(1, server.received("/plv").size());
    }

    @Test
    public void aPanelistWithSeveralDevicesChoosesOneAndLogsInForIt() throws Exception {
        server.addPanelist("carl@example.com", "pw", "P2", "GB", new TdcpServer.Device("Phone", "M2", true),
                new TdcpServer.Device("Tablet", "M3", false));
        submit("carl@example.com", "pw");
        Activity list = awaitNext();
        assertEquals(DeviceListActivity.class, list.getClass());
        ListView devices = list.findViewById(R.id.listView);
        shadowOf(devices).populateItems();
        devices.getChildAt(1).performClick();
        list.findViewById(R.id.continueButton).performClick();
        awaitNext(EulaActivity.class);
        assertEquals("M3", params.getStringPref(app, "mobile_id"));
    }

    @Test
    public void goodCredentialsLeadToTheEulaPage() throws Exception {
        Activity signIn = signInScreen();
        Button ok = signIn.findViewById(R.id.ok_button);
        ((EditText) signIn.findViewById(R.id.email)).setText("anna@example.com");
        assertFalse(ok.isEnabled());
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        assertTrue(ok.isEnabled());
        ok.performClick();
        Activity eula = awaitNext();
        assertEquals(EulaActivity.class, eula.getClass());
        assertEquals(server.getBaseUrl() + "eula/en.html", shadowOf((WebView) eula.findViewById(R.id.message)).getLastLoadedUrl());
    }
}
