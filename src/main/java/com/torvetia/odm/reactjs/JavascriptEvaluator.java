package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * Gives the text of a script that {@link WebViewClientVisitor} queues for the web page.
 */
public interface JavascriptEvaluator {

    /**
     * The script to run, or null when it is not ready yet (it then stays queued).
     */
    String evaluate(Context context);
}
