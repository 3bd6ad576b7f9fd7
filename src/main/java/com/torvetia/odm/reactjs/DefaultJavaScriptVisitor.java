package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * Lets its script run at the next flush of the queue.
 */
public class DefaultJavaScriptVisitor implements JavascriptVisitor {

    private static final DefaultJavaScriptVisitor instance = new DefaultJavaScriptVisitor();

    public static DefaultJavaScriptVisitor getInstance() {
        return instance;
    }

    private DefaultJavaScriptVisitor() {
    }

    @Override
    public boolean visit(final Context context) {
        return true;
    }
}
