package com.torvetia.odm.meter;

import androidx.annotation.NonNull;

/**
 * The texts of the app's meter SDK wrapper listener. The app's classes hold the instance; they
 * read no text from it.
 */
public class EMMMeterSdkWrapperStrings {
    @NonNull
    private static final EMMMeterSdkWrapperStrings instance = new EMMMeterSdkWrapperStrings();

    public EMMMeterSdkWrapperStrings() {
    }

    @NonNull
    public static EMMMeterSdkWrapperStrings getInstance() {
        return instance;
    }
}
