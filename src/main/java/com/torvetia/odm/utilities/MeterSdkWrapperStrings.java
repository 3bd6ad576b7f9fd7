package com.torvetia.odm.utilities;

import androidx.annotation.NonNull;

/**
 * The app's log and message texts about the meter SDK wrapper. The app's classes hold the
 * instance; they read no text from it.
 */
public class MeterSdkWrapperStrings {
    @NonNull
    private static final MeterSdkWrapperStrings instance = new MeterSdkWrapperStrings();

    public MeterSdkWrapperStrings() {
    }

    @NonNull
    public static MeterSdkWrapperStrings getInstance() {
        return instance;
    }
}
