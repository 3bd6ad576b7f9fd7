package com.torvetia.odm.reactjs;

import java.util.HashMap;
import java.util.Map;

/**
 * The web app (MAF) pages that the app recognises, and one {@link WebViewClientVisitor} (JS
 * bridge and script queue) per web app host.
 */
public class MAFUtil {

    private static final MAFUtil instance = new MAFUtil();

    /**
     * The web app that WebAppWebViewActivity opens. NielsenMobileApp compares the web app state
     * with this text by reference, so it must stay this literal.
     */
    public final String HOST = "https://login.apps.example";
    public final String ITAM_LOGIN = "https://login.apps.example/login";
    public final String ITAM_LOGOUT = "https://login.apps.example/logout";
    public final String ITAM_PANELIST_APP = "https://panel.apps.example/";
    public final String ITAM_PANELIST_APP_UAT = "https://panel.uat.apps.example/";

    private final Map<String, WebViewClientVisitor> webViewClientVisitors = new HashMap<>();

    public static MAFUtil getInstance() {
        return instance;
    }

    private MAFUtil() {
    }

    /**
     * The bridge of this host, made on first use and kept, so a screen made again for the same
     * host finds the scripts still queued.
     */
    public synchronized WebViewClientVisitor getWebViewClientVisitor(final String host) {
        WebViewClientVisitor visitor = webViewClientVisitors.get(host);
        if (visitor == null) {
            visitor = new WebViewClientVisitor("NMS:MAFUtil");
            webViewClientVisitors.put(host, visitor);
        }
        return visitor;
    }
}
