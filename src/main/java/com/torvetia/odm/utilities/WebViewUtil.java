/*
 * Routes urls clicked in a WebView. Mailto links open an email composer, urls whose host contains
 * one of three fixed substrings go to NavigationUtil to be shown in the app, and all others open
 * in an external app through ACTION_VIEW. fixUrl runs first, so the host check can find a host and
 * the intent gets a full https url.
 */
package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.torvetia.odm.R;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.parser.ProtocolStrings;

public class WebViewUtil {

    private static final WebViewUtil instance = new WebViewUtil();
    private final ProtocolStrings protocolStrings = ProtocolStrings.getInstance();

    private final String MAIL_TO = "mailto:";
    /**
     * Matched anywhere in the lowercased host, not only as a domain suffix.
     */
    private final String NIELSEN = "nielsen", EMM_ENG_NIELSEN = "emmengnlsn", MY_GLOBAL_OPTIONS = "myglobaloptions";

    private final String NIELSEN_SITE = "shouldOverrideUrlLoading - nielsen site - use WebViewActivity - fixed url: ";
    private final String NON_NIELSEN_SITE = "shouldOverrideUrlLoading - non nielsen site - Use Default Browser - fixed url: ";
    public final String SHOULD_OVERRIDE_RESULT = "shouldOverrideUrlLoading - result: ";

    public WebViewUtil() {
    }

    public static WebViewUtil getInstance() {
        return instance;
    }

    // Helper method to deal with the various urls that webView might need to deal with.
    // Returns 1 when the url was handed to another app, 2 when it is shown in the app, -1 for a null url.
    public int shouldOverrideUrlLoading(Activity activity, WebView appWebView, String logTag, String url) {
        int result = 1;

        FDL.d(logTag, "shouldOverrideUrlLoading - url: " + url);
        if (url != null) {
            String lower = url.toLowerCase();
            if (lower.startsWith(MAIL_TO)) {
                String address = url.substring(MAIL_TO.length());

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.email_subject_support));
                intent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.email_body_support));
                activity.startActivity(intent);
                result = 1;
            }
            else {
                // Urls without a protocol are treated as https.
                String fixedUrl = fixUrl(url);

                // Result 2 tells the caller the page is now shown in the app.
                if (isNielsenHost(fixedUrl)) {
                    FDL.d(logTag, NIELSEN_SITE + fixedUrl);
                    NavigationUtil.getInstance().handleActionView(activity, Uri.parse(fixedUrl));
                    result = 2;
                } else {
                    FDL.d(logTag, NON_NIELSEN_SITE + fixedUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result = 1;
                }
            }
        }
        else {
            result = -1;
        }
        return result;
    }

    /**
     * A url that Uri cannot give a host for returns false and so opens in the external browser.
     */
    private boolean isNielsenHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase();
        return host.contains(NIELSEN) || host.contains(EMM_ENG_NIELSEN) || host.contains(MY_GLOBAL_OPTIONS);
    }

    public String fixUrl(String url) {
        if (url != null) {
            if (!url.startsWith("https://")) {
                if (url.startsWith("http://"))
                    url = "https://" + url.substring("http://".length());
                else if (url.indexOf("://") < 0)
                    url = "https://" + url;
            }
        }
        return url;
    }
}
