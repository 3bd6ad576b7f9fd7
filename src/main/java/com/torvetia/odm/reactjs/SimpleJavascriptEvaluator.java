package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * A script whose text is fixed when it is queued.
 */
public class SimpleJavascriptEvaluator implements JavascriptEvaluator {

    private final String script;

    public SimpleJavascriptEvaluator(final String script) {
        this.script = script;
    }

    @Override
    public String evaluate(final Context context) {
        return script;
    }
}
