package com.torvetia.odm.metersdkapplication;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-checks the sign-in screen's OK button whenever the e-mail or password text changes.
 */
public class LocalTextWatcher implements TextWatcher {
    private final SignInActivity signInActivity;

    public LocalTextWatcher(SignInActivity signInActivity) {
        this.signInActivity = signInActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        signInActivity.updateOkButton();
    }
}
