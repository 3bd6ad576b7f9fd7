package com.torvetia.odm.metersdkapplication;

import android.content.Intent;
import android.webkit.WebView;

/**
 * A screen that shows the web app (see FullWebViewActivity).
 */
public interface WebAppActivityInterface {

    /**
     * Loads this URL into the screen's WebView.
     */
    void loadUrl(String url);

    WebView getWebView();

    /**
     * The intent the screen last received through onNewIntent, or null.
     */
    Intent getCustomIntent();
}
