package com.torvetia.odm.metersdkapplication;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The key listener of the app's dialogs that the user must answer with a button: it consumes the
 * search key, which would otherwise close a dialog that cannot be cancelled. Other keys go on to
 * the dialog (Back does nothing there, as the dialogs are not cancelable).
 */
public class DialogKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
