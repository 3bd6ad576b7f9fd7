package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torvetia.meter.retrofit.RetrofitUtils;
import com.torvetia.odm.utilities.PanelToolsLinks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.StreamUtil;

/**
 * Client of the panel tools server, which serves the household's gateway: its configuration, its
 * client certificate and the household's device (meter) list. The links come from the link lists
 * of {@link PanelToolsLinks}. Each request runs in the background; a reply is JSON whose "body"
 * holds the result. Results are stored as MeterSdk parameters (gatewayConfig, gatewayId,
 * deviceList, gatewayCertificateInfo, certificate_expiration_date), and a new gateway
 * configuration or certificate is handed to the gateway through the app's ACTION_SET_CONFIG
 * broadcast.
 */
public class PanelTools {

    private static final String TAG = "NMS:PanelTools";

    private static final PanelTools instance = new PanelTools();

    private static final int TIMEOUT_MS = 30000;

    private final PanelToolsLinks panelToolsLinks = PanelToolsLinks.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    public static PanelTools getInstance() {
        return instance;
    }

    private PanelTools() {
    }

    /**
     * Fetches the household's device list (query household_id) into the parameter deviceList, a
     * JSON array of {deviceId, deviceAddress, deviceKey, deviceKeyTime}, then lets the web app
     * bridge answer the page's getDeviceList.
     */
    public void getDeviceList(final Context context) {
        final Context appContext = context.getApplicationContext();
        ThreadPoolConnector.getInstance().processRunnable(() -> {
            try {
                final Object body = get(appContext, panelToolsLinks.GET_DEVICE_LIST_LINKS, "household_id",
                        params.getStringPref(appContext, "household_id", ""));
                if (body instanceof JSONArray) {
                    params.putStringPref(appContext, "deviceList", body.toString());
                    FDL.d(TAG, "getDeviceList - devices: " + ((JSONArray) body).length());
                    if (MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
                        MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                    }
                } else {
                    FDL.w(TAG, "getDeviceList - no device list");
                }
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        });
    }

    /**
     * Fetches the household's gateway configuration (query household_id), the JSON form of the
     * app's GatewayConfig. It becomes the parameter gatewayConfig, its gatewayId and deviceList
     * the parameters of those names, and the expiry of its clientCert the parameter
     * certificate_expiration_date. Then the gateway is initialized with it.
     */
    public void getGatewayConfig(final Context context) {
        final Context appContext = context.getApplicationContext();
        ThreadPoolConnector.getInstance().processRunnable(() -> {
            try {
                final Object body = get(appContext, panelToolsLinks.GET_GATEWAY_CONFIG_LINKS, "household_id",
                        params.getStringPref(appContext, "household_id", ""));
                if (!(body instanceof JSONObject)) {
                    FDL.w(TAG, "getGatewayConfig - no configuration");
                    return;
                }
                final JSONObject config = (JSONObject) body;
                if (!config.isNull("gatewayId")) {
                    params.putStringPref(appContext, "gatewayId", config.getString("gatewayId"));
                }
                final JSONArray deviceList = config.optJSONArray("deviceList");
                if (deviceList != null) {
                    params.putStringPref(appContext, "deviceList", deviceList.toString());
                }
                storeExpirationDate(appContext, config.optString("clientCert", ""));
                applyConfig(appContext, config);
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        });
    }

    /**
     * Fetches a new client certificate for the gateway (query gatewayId): {deviceCert,
     * intermediateCert, clientKey, rootCert, renewWindow}, the last three optional. It is kept as
     * the parameter gatewayCertificateInfo, its expiry as certificate_expiration_date, and it
     * replaces the certificate of the stored gateway configuration (clientCert = deviceCert and
     * intermediateCert joined by a new line), which is then applied.
     */
    public void getCertificate(final Context context) {
        final Context appContext = context.getApplicationContext();
        ThreadPoolConnector.getInstance().processRunnable(() -> {
            try {
                final Object body = get(appContext, panelToolsLinks.GET_CERTIFICATE_LINKS, "gatewayId",
                        params.getStringPref(appContext, "gatewayId", ""));
                if (!(body instanceof JSONObject) || ((JSONObject) body).isNull("deviceCert")) {
                    FDL.w(TAG, "getCertificate - no certificate");
                    return;
                }
                final JSONObject certificate = (JSONObject) body;
                params.putStringPref(appContext, "gatewayCertificateInfo", certificate.toString());

                String clientCert = certificate.getString("deviceCert");
                if (!certificate.isNull("intermediateCert")) {
                    clientCert = clientCert + "\n" + certificate.getString("intermediateCert");
                }
                storeExpirationDate(appContext, clientCert);

                final String stored = params.getStringPref(appContext, "gatewayConfig", "");
                final JSONObject config = TextUtils.isEmpty(stored) ? new JSONObject() : new JSONObject(stored);
                config.put("clientCert", clientCert);
                if (!certificate.isNull("clientKey")) {
                    config.put("clientKey", certificate.getString("clientKey"));
                }
                if (!certificate.isNull("rootCert")) {
                    config.put("rootCert", certificate.getString("rootCert"));
                }
                if (!certificate.isNull("renewWindow")) {
                    config.put("renewWindow", certificate.getInt("renewWindow"));
                }
                applyConfig(appContext, config);
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        });
    }

    /**
     * Stores the configuration and asks the app (NielsenMobileApp) to initialize the gateway with
     * it and the stored device list.
     */
    private void applyConfig(final Context context, final JSONObject config) {
        params.putStringPref(context, "gatewayConfig", config.toString());
        context.sendBroadcast(new Intent("ACTION_SET_CONFIG").setPackage(context.getPackageName()));
        FDL.d(TAG, "Gateway configuration stored");
    }

    /**
     * Stores the expiry (yyyy-MM-dd) of the first certificate of this PEM text; nothing when there
     * is none.
     */
    private void storeExpirationDate(final Context context, final String pem) {
        if (TextUtils.isEmpty(pem)) {
            return;
        }
        try {
            final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            final String expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(certificate.getNotAfter());
            params.putStringPref(context, "certificate_expiration_date", expirationDate);
            FDL.d(TAG, "certificate_expiration_date: " + expirationDate);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    /**
     * GETs the link of this list with one query parameter and the app's request headers. Returns
     * the reply's "body" (JSONObject or JSONArray), or null when there is no link, the answer is
     * not 200, or the reply has no body.
     */
    private Object get(final Context context, final String linkList, final String queryName, final String queryValue)
            throws Exception {
        final String link = LinkUtils.getInstance().selectLink(context, linkList, true);
        if (TextUtils.isEmpty(link)) {
            FDL.w(TAG, "No link in " + linkList);
            return null;
        }
        final String url = Uri.parse(link).buildUpon().appendQueryParameter(queryName, queryValue).build().toString();
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : RetrofitUtils.getHeaders(context).entrySet()) {
                if (header.getValue() != null) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            final int responseCode = conn.getResponseCode();
            FDL.d(TAG, linkList + " - response: " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final String reply = StreamUtil.getInstance().convertStreamToString(conn.getInputStream());
            try {
                return new JSONObject(reply).opt("body");
            } catch (JSONException e) {
                FDL.e(TAG, "Exception", e);
                return null;
            }
        } finally {
            conn.disconnect();
        }
    }
}
