package com.torvetia.meter.tdcp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.StreamUtil;
import nielsen.metersdk.utilities.TokenUtil;

/**
 * GETs from the server_get_links link, with the command's wire name as "cmd", its tag as "id" and
 * a unique id, when given, as "uid". The command queue check hands the reply text to the engine as
 * PROCESS_CQ_COMMAND, or ACK_CHECK_FOR_CMDS (obj true) when it failed. REG and CONFIG download
 * the configuration, which is applied as the server's parameters, and answer ACK_REG or ACK_CONFIG
 * with the command id in arg1, 0 pending in arg2 and whether it failed in obj.
 */
public class TdcpSendGet {

    private static final String LOG_TAG = "NMS:TdcpSendGet";

    public void start(Context context, String packageName, Handler handler, TdcpCommand command, int tag, String uniqueId,
                      int timeoutMs) {
        FDL.d(LOG_TAG, "start - " + command + " id: " + tag);
        ThreadPoolConnector.getInstance().processRunnable(() -> {
            String reply = null;
            try {
                reply = get(context, command, tag, uniqueId, timeoutMs);
                if (reply != null && command != TdcpCommand.TDCP_CMD_CHECK_FOR_CMDS) {
                    TdcpFormatFactory.getInstance().getTdcpGetConfig().updateOdmConfig(context, packageName, reply,
                            ConfigChangeListener.getInstance());
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
                reply = null;
            }
            boolean failed = reply == null;
            if (command == TdcpCommand.TDCP_CMD_CHECK_FOR_CMDS) {
                handler.sendMessage(failed
                        ? Message.obtain(handler, MeterSdkMessageType.ACK_CHECK_FOR_CMDS.getValue(), true)
                        : Message.obtain(handler, MeterSdkMessageType.PROCESS_CQ_COMMAND.getValue(), reply));
            } else {
                MeterSdkMessageType ack = command == TdcpCommand.TDCP_CMD_REG ? MeterSdkMessageType.ACK_REG
                        : MeterSdkMessageType.ACK_CONFIG;
                handler.sendMessage(Message.obtain(handler, ack.getValue(), tag, 0, failed));
            }
        });
    }

    /**
     * The reply's text, or null when the answer was not 200.
     */
    private String get(Context context, TdcpCommand command, int tag, String uniqueId, int timeoutMs) throws Exception {
        Uri.Builder uri = Uri.parse(LinkUtils.getInstance().selectLink(context, "server_get_links", true)).buildUpon()
                .appendQueryParameter("cmd", command.toString())
                .appendQueryParameter("id", String.valueOf(tag));
        if (uniqueId != null) {
            uri.appendQueryParameter("uid", uniqueId);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            NetworkUtil.getInstance().addSecureHeaderInfo(context, conn,
                    TokenUtil.getInstance().getAccessTokenStringThrowOnNull(context));
            int responseCode = conn.getResponseCode();
            FDL.d(LOG_TAG, "get - " + command + " response: " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return StreamUtil.getInstance().convertStreamToString(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
