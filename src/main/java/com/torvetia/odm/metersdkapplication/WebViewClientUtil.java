package com.torvetia.odm.metersdkapplication;

/**
 * The helper of the web app's WebView clients; FullWebViewActivity and WebViewClientVisitor keep
 * its instance.
 */
public class WebViewClientUtil {

    private static final WebViewClientUtil instance = new WebViewClientUtil();

    public static WebViewClientUtil getInstance() {
        return instance;
    }

    private WebViewClientUtil() {
    }
}
