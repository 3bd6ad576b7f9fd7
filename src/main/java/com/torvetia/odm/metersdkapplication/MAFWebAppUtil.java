package com.torvetia.odm.metersdkapplication;

import android.app.Activity;

import com.torvetia.odm.reactjs.WebViewClientVisitor;

import nielsen.metersdk.fdl.FDL;

/**
 * What the app knows of the web app (MAF) screen: its JS bridge, its lifecycle visitor, the
 * screen while it exists, and the web app state, the page the web app is meant to show.
 */
public class MAFWebAppUtil {

    private static final MAFWebAppUtil instance = new MAFWebAppUtil();

    /**
     * The bridge of the web app screen; FullWebViewActivity sets it when it is built.
     */
    public WebViewClientVisitor webViewClientVisitor;

    public WebAppActivityVisitor webAppActivityVisitor = new ITAMDenmarkWebAppActivityVisitor();

    /**
     * The page the web app is meant to show; null until the screen or the app sets one.
     */
    public String webAppState;

    /**
     * The web app screen while it exists (WebAppWebViewActivity sets and clears it).
     */
    public Activity ACTIVITY;

    public static MAFWebAppUtil getInstance() {
        return instance;
    }

    private MAFWebAppUtil() {
    }

    /**
     * Records the state when the screen is made. A state set before the screen existed is loaded
     * now, unless the screen already shows that page.
     */
    public void onCreateWebAppState(final String url, final String tag) {
        FDL.d(tag, "onCreateWebAppState - url: " + url);
        webAppState = url;
        if (ACTIVITY instanceof FullWebViewActivity && url != null
                && !url.equals(((FullWebViewActivity) ACTIVITY).url)) {
            ((FullWebViewActivity) ACTIVITY).loadUrl(url);
        }
    }

    public String getWebAppState() {
        return webAppState;
    }

    /**
     * Sets the state and sends the open web app screen, if any, to that page (for instance to
     * the login page once the panelist was invalidated).
     */
    public void setWebAppState(final String url, final String tag) {
        FDL.d(tag, "setWebAppState - url: " + url);
        webAppState = url;
        if (ACTIVITY instanceof WebAppActivityInterface) {
            ((WebAppActivityInterface) ACTIVITY).loadUrl(url);
        }
    }
}
