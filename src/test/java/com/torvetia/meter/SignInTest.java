package com.torvetia.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torvetia.meter.eula.EulaUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import nielsen.metersdk.utilities.TokenUtil;
import standin.tdcp.TdcpServer;

/**
 * The sign-in (PLV) and the EULA, through the wrapper's broadcasts.
 */
public class SignInTest extends MeterTestBase {

    @Test
    public void signInStoresThePanelistAndHandsOnToTheEula() throws Exception {
        signIn();
        assertEquals("token-M1", TokenUtil.getInstance().getAccessTokenString(context));
        assertEquals("P1", params.getStringPref(context, "panelist_id"));
        assertEquals("M1", params.getStringPref(context, "mobile_id"));
        assertEquals("US", params.getStringPref(context, "x-odm-country-code"));
        assertEquals("20240101", params.getStringPref(context, "eula.version"));
        assertEquals("logged_in", params.getStringPref(context, "app_login_state"));
        assertEquals(2, EulaUtil.getInstance().loadEULALinks(context).size());
        assertEquals("en", EulaUtil.getInstance().getDefaultEula(context).getLanguage());
        JSONObject login = new JSONObject(server.received("/plv").get(0));
        assertEquals("anna@example.com", login.getString("username"));
        assertEquals("secret", login.getString("password"));
        // The EULA pages were downloaded with the login.
        assertTrue(server.received("/eula/en.html").size() == 1 && server.received("/eula/de.html").size() == 1);
    }

    @Test
    public void aWrongPasswordRetriesAndSeveralDevicesGiveTheList() throws Exception {
        broadcast(new Intent("com.torvetia.intent.ENTERED_CREDENTIALS").putExtra("last_enetered_username", "anna@example.com")
                .putExtra("last_entered_password", "wrong"));
        await(() -> called("displayRetryDialog"));
        assertEquals(null, params.getStringPref(context, "panelist_id"));

        server.addPanelist("carl@example.com", "pw", "P2", "GB", new TdcpServer.Device("Phone", "M2", true),
                new TdcpServer.Device("Tablet", "M3", false));
        broadcast(new Intent("com.torvetia.intent.ENTERED_CREDENTIALS").putExtra("last_enetered_username", "carl@example.com")
                .putExtra("last_entered_password", "pw"));
        await(() -> called("showDeviceListUI"));
        assertTrue(called("showDeviceListUI [[Phone, Tablet], carl@example.com, pw, P2]"));
        assertEquals("GB", params.getStringPref(context, "x-odm-country-code"));

        broadcast(new Intent("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE").putExtra("last_enetered_username", "carl@example.com")
                .putExtra("last_entered_password", "pw").putExtra("mobileid", "M3").putExtra("panelistid", "P2"));
        await(() -> "M3".equals(params.getStringPref(context, "mobile_id")));
        assertEquals("token-M3", TokenUtil.getInstance().getAccessTokenString(context));
        assertEquals("M3", new JSONObject(server.received("/plv").get(2)).getString("mobileid"));
    }

    @Test
    public void acceptingTheEulaRegistersAndStartsTheMeter() throws Exception {
        register();
        assertTrue(EulaUtil.getInstance().isEulaAccepted(context));
        assertEquals("accepted", eulaStatusReports().get(0));
        assertTrue(params.getBoolPref(context, "is_registered"));
        assertTrue(called("showMainUI"));
        // The login heartbeat, then those queued by the local registration.
        idle(Duration.ofSeconds(15));
        await(() -> heartbeatReasons().containsAll(List.of("login", "eula_one", "accept_eula")));
    }

    @Test
    public void refusingTheEulaReportsItAndShutsDown() throws Exception {
        signIn();
        broadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", MeterAppMessageType.EULA_REFUSE.getValue())
                .putExtra("selected.eula", EulaUtil.getInstance().getDefaultEula(context)));
        await(() -> called("displayDialog [-300, SHUT_DOWN]"));
        await(() -> eulaStatusReports().contains("rejected"));
        assertFalse(EulaUtil.getInstance().isEulaAcceptedOrSkipped(context));
        broadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", MeterAppMessageType.SHUT_DOWN.getValue()));
        assertTrue(called("closeApp"));
        assertEquals("eula", params.getStringPref(context, "meter_state_output_string"));
    }
}
