package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONObject;

/**
 * Reads a login (PLV) reply, or the web app's configuration in the same form, and has the visitor
 * act on it.
 */
public class TdcpCmdProcessor {

    private static final String TAG = "NMS:TdcpCmdProcessor";
    private static final TdcpCmdProcessor instance = new TdcpCmdProcessor();

    public static TdcpCmdProcessor getInstance() {
        return instance;
    }

    /**
     * False when the reply is not a JSON object; the visitor has then done nothing.
     */
    public boolean processResponse(Context context, TdcpCmdProcessorVisitor visitor, String response) {
        if (!PLVUtil.getInstance().looksLikeJson(response)) {
            FDL.w(TAG, "processResponse - not JSON");
            return false;
        }
        try {
            visitor.visit(context, new JSONObject(response));
            return true;
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
            return false;
        }
    }

    public boolean processPlvResponse(Context context, TdcpCmdProcessorVisitor visitor, String response) {
        return processResponse(context, visitor, response);
    }
}
