package com.torvetia.odm.reactjs;

import android.content.Context;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Holds its script back until the page has initialized the JS bridge (the initBridge command,
 * pref init_bridge_processed). Used for the permission and find-a-meter status messages.
 */
public class JSBridgeStatusJavascriptVisitor implements JavascriptVisitor {

    private static final JSBridgeStatusJavascriptVisitor instance = new JSBridgeStatusJavascriptVisitor();

    public static JSBridgeStatusJavascriptVisitor getInstance() {
        return instance;
    }

    private JSBridgeStatusJavascriptVisitor() {
    }

    @Override
    public boolean visit(final Context context) {
        return MeterSdkParams.getInstance().getBoolPref(context, "init_bridge_processed", false);
    }
}
