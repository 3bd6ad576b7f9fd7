/*
 * Finishes the given activity when a newly delivered intent carries an "uninstall" extra; the
 * extra's value is ignored.
 */
package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.annotation.NonNull;

public class UninstallUtil {
    @NonNull
    private static final UninstallUtil instance = new UninstallUtil();

    @NonNull
    public static UninstallUtil getInstance() {
        return instance;
    }

    public void onNewIntent(@NonNull final Activity activity, @NonNull final Intent intent) {
        final BaseBundle extras = intent.getExtras();
        // An intent without extras leaves the activity running.
        if (extras != null) {
            if (extras.containsKey("uninstall")) {
                activity.finish();
            }
        }
    }
}
