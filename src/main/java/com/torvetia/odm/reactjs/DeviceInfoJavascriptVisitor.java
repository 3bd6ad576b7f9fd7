package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * Paired with the setDeviceCharacteristics message; lets it run at the next flush of the queue.
 */
public class DeviceInfoJavascriptVisitor implements JavascriptVisitor {

    private static final DeviceInfoJavascriptVisitor instance = new DeviceInfoJavascriptVisitor();

    public static DeviceInfoJavascriptVisitor getInstance() {
        return instance;
    }

    private DeviceInfoJavascriptVisitor() {
    }

    @Override
    public boolean visit(final Context context) {
        return true;
    }
}
