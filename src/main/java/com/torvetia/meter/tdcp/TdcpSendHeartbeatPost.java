package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.LoginHelperFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.utilities.MeterSdkJsonUtility;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.TokenUtil;

import org.json.JSONObject;

/**
 * POSTs a heartbeat, the device and heartbeat JSON with its reason, to the heartbeat_endpoint_links
 * link, and answers the engine with ACK_HEARTBEAT, obj telling whether it failed.
 */
public class TdcpSendHeartbeatPost {

    private static final String LOG_TAG = "NMS:TdcpSendHeartbeatPost";

    public void start(Context context, String packageName, Handler handler, TdcpCommand command, int commandId,
                      String reason) {
        FDL.d(LOG_TAG, "start - " + command + " id: " + commandId + " reason: " + reason);
        ThreadPoolConnector.getInstance().processRunnable(() -> {
            boolean failed = true;
            try {
                JSONObject heartbeat = new JSONObject();
                MeterSdkJsonUtility.getInstance().addMeterSdkCommandElement(heartbeat, context, packageName, "heartbeat", reason);
                if (LoginHelperFactory.getInstance().getLoginHelper().isOkayToSendHeartbeat(context, heartbeat)) {
                    failed = post(context, heartbeat.toString()) != HttpURLConnection.HTTP_OK;
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
            handler.sendMessage(Message.obtain(handler, MeterSdkMessageType.ACK_HEARTBEAT.getValue(), failed));
        });
    }

    private int post(Context context, String body) throws Exception {
        URL url = new URL(LinkUtils.getInstance().selectLink(context, "heartbeat_endpoint_links", true));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            NetworkUtil.getInstance().addSecureHeaderInfo(context, conn,
                    TokenUtil.getInstance().getAccessTokenStringThrowOnNull(context));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int responseCode = conn.getResponseCode();
            FDL.d(LOG_TAG, "post - response: " + responseCode);
            return responseCode;
        } finally {
            conn.disconnect();
        }
    }
}
