package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The EULA screen after sign-in: accepting it, refusing it.
 */
public class EulaFlowTest extends AppTestBase {

    @Test
    public void acceptingOpensTheMainScreenActiveWithTheMeterFullyFunctional() throws Exception {
        Activity main = register();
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
