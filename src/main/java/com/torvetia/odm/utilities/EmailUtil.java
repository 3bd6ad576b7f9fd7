package com.torvetia.odm.utilities;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;

/**
 * Checks the email addresses that users type.
 */
public class EmailUtil {
    @NonNull
    private static final EmailUtil instance = new EmailUtil();

    /**
     * How strictly an address is checked. BASIC: the form name@domain.tld.
     */
    public enum ValidationType { BASIC }

    public EmailUtil() {
    }

    @NonNull
    public static EmailUtil getInstance() {
        return instance;
    }

    /**
     * Whether email passes the check of validationType (BASIC is the only one). False for a null
     * or empty address.
     */
    public boolean isEmailValid(final String email, @NonNull final ValidationType validationType) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
