package com.torvetia.odm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as the host, the way Android starts it (see AppTestBase: the
 * TDCP server stand-in, the server setting pointed at it, the application and its service), opens
 * the launcher activity and the screen it leads to, and prints that screen and its texts. Run it
 * with: mvn -q install -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlocale=en-rGB]
 * (the locale's qualifiers; the tests' default, en-US, opens the companion, another country the
 * meter app).
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        String locale = System.getProperty("locale");
        if (locale != null) {
            RuntimeEnvironment.setQualifiers(locale);
        }
        Activity screen = launcher();
        // The screens that the launcher leads to, in turn.
        for (Activity next; (next = next()) != null; ) {
            screen = next;
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) {
                System.out.println("  " + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
