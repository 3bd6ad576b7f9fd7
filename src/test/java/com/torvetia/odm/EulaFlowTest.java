package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The EULA screen after sign-in: accepting it, refusing it.
 */
public class EulaFlowTest extends AppTestBase {

    /** Signs in and shows the EULA page as the WebView would, loaded. */
    private Activity eulaShown() throws Exception {
        params.putLongPref(app, "cmd_retry_period", 1000L);
        Activity signIn = signInScreen();
        ((EditText) signIn.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        signIn.findViewById(R.id.ok_button).performClick();
        Activity eula = awaitNext();
        WebView page = eula.findViewById(R.id.message);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        await(() -> eula.findViewById(R.id.accept_button).isEnabled());
        return eula;
    }

    @Test
    public void acceptingOpensTheMainScreenActiveWithTheMeterFullyFunctional() throws Exception {
        Activity eula = eulaShown();
        eula.findViewById(R.id.accept_button).performClick();
        await(() -> "fullyFunctional".equals(params.getStringPref(app, "meter_state_output_string"))
                && shadowOf(app).peekNextStartedActivity() != null);
        Activity main = next();
        assertEquals(NielsenMobileMeterActivity.class, main.getClass());
        assertEquals(app.getString(R.string.status_active), ((TextView) main.findViewById(R.id.statusTitle)).getText().toString());
    }

    @Test
    public void refusingShowsItsDialogAndClosesTheApp() throws Exception {
        Activity eula = eulaShown();
        eula.findViewById(R.id.refuse_button).performClick();
        String refused = app.getString(R.string.eula_refuse_message);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(eula.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(eula::isFinishing);
    }
}
