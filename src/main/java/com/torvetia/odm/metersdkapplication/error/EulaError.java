package com.torvetia.odm.metersdkapplication.error;

import android.view.View;
import android.webkit.WebView;

import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.utilities.DialogUtil;

/**
 * The EULA page failed to load (HTTP status, or -1): the EULA alert offers to retry.
 */
public class EulaError extends EMMError {
    private final EulaActivity activity;
    private final View hideMessage;
    private final WebView webView;
    private final Eula eula;
    private final String url;
    private final int status;

    public EulaError(EulaActivity activity, View hideMessage, WebView webView, Eula eula, String url, int status) {
        this.activity = activity;
        this.hideMessage = hideMessage;
        this.webView = webView;
        this.eula = eula;
        this.url = url;
        this.status = status;
    }

    @Override
    public void show() {
        activity.runOnUiThread(() -> DialogUtil.getInstance().displayEulaAlert(activity, eula,
                EulaUtil.EULA_ALERT_TYPE.HTTP_ERROR, " " + status, hideMessage, webView, url));
    }
}
