package com.torvetia.odm.reactjs;

import android.content.Context;

/**
 * Decides when a queued script of {@link WebViewClientVisitor} may run. Each queued
 * {@link JavascriptEvaluator} is paired with one visitor; the pair stays queued while the visitor
 * says no.
 */
public interface JavascriptVisitor {

    /**
     * True when the paired script may run now.
     */
    boolean visit(Context context);
}
