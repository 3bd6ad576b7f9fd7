package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * Paired with the getAppConfig message; lets it run at the next flush of the queue.
 */
public class AppConfigJavascriptVisitor implements JavascriptVisitor {

    private static final AppConfigJavascriptVisitor instance = new AppConfigJavascriptVisitor();

    public static AppConfigJavascriptVisitor getInstance() {
        return instance;
    }

    private AppConfigJavascriptVisitor() {
    }

    @Override
    public boolean visit(final Context context) {
        return true;
    }
}
