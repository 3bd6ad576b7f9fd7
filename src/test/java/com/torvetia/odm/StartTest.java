package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torvetia.odm.companion.ui.web.WebViewActivity;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.SignInActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nielsen.metersdk.MeterSdk;

/**
 * The app's start.
 */
public class StartTest extends AppTestBase {

    @Test
    public void aNewUserIsSentToSignIn() throws Exception {
        assertTrue(MainForegroundService.initialized);
        Activity splash = launch();
        Activity next = next();
        System.out.println("SPLASH " + splash + " NEXT " + next);
        assertEquals(SignInActivity.class, next.getClass());
    }

    @Test
    public void theLauncherOpensTheCompanionInTheUsAndTheMeterAppElsewhere() throws Exception {
        Activity chooser = launcher();
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chooser.isFinishing());

        RuntimeEnvironment.setQualifiers("en-rGB");
        launcher();
        assertEquals(NielsenMobileMeter.class, next().getClass());
    }
}
