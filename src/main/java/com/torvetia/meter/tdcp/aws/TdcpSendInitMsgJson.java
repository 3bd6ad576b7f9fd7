package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login (PLV) request: a POST to the init link, whose JSON body carries the credentials and,
 * for a device chosen from the panelist's list, its mobile and panelist ids.
 */
public class TdcpSendInitMsgJson {

    private static final String TAG = "NMS:TdcpSendInitMsgJson";
    private static final TdcpSendInitMsgJson instance = new TdcpSendInitMsgJson();
    private final TdcpNamesJson names = TdcpNamesJson.getInstance();

    public static TdcpSendInitMsgJson getInstance() {
        return instance;
    }

    /**
     * Nothing is added to the link: the body carries the data.
     */
    public String createInitPacket(Context context, String username, String password) {
        return "";
    }

    public String createSecondInitPacket(Context context, String username, String password, String mobileId) {
        return "";
    }

    /**
     * The link holds no credentials, so it is logged as it is.
     */
    public String getMaskedUri(String uri) {
        return uri;
    }

    public void config(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
    }

    public void sendData(HttpURLConnection conn, Context context, String username, String password, String mobileId,
                         String panelistId) throws Exception {
        byte[] body = getBody(context, username, password, mobileId, panelistId).getBytes(StandardCharsets.UTF_8);
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
    }

    private String getBody(Context context, String username, String password, String mobileId, String panelistId)
            throws JSONException {
        JSONObject body = new JSONObject();
        body.put(names.getUsernameKey(), username);
        body.put(names.getPasswordKey(), password);
        body.put(names.getMobileIdKey(), mobileId);
        body.put(names.getPanelistId(), panelistId);
        body.put(names.getCountryCodeKey(), LocaleUtils.getInstance().getCountryCode(context));
        FDL.d(TAG, "sendData - mobile id: " + mobileId + " panelist id: " + panelistId);
        return body.toString();
    }
}
