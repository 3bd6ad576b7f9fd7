package com.torvetia.meter.utilities;

import com.torvetia.meter.MeterSdkWrapperListener;

/**
 * Hands out the inactivity checker of the wrapper's listener; a new listener gets a new one.
 */
public class InactivityChecker {

    private static InactivityCheckerBase instance;

    public static synchronized InactivityCheckerBase getInstance(MeterSdkWrapperListener listener) {
        if (instance == null || instance.listener != listener) {
            instance = new InactivityCheckerBase(listener);
        }
        return instance;
    }
}
