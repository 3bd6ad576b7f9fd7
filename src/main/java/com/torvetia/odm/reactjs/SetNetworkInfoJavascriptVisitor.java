package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * Paired with {@link SetNetworkInfoJavascriptEvaluator}; lets the setNetworkInfo message run at
 * the next flush of the queue.
 */
public class SetNetworkInfoJavascriptVisitor implements JavascriptVisitor {

    private static final SetNetworkInfoJavascriptVisitor instance = new SetNetworkInfoJavascriptVisitor();

    public static SetNetworkInfoJavascriptVisitor getInstance() {
        return instance;
    }

    private SetNetworkInfoJavascriptVisitor() {
    }

    @Override
    public boolean visit(final Context context) {
        return true;
    }
}
