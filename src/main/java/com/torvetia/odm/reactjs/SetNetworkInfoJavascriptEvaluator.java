package com.torvetia.odm.reactjs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.ConnectivityInfo;

/**
 * Builds the setNetworkInfo message when it is about to run, so the page gets the network as it
 * is then: the details of {@link ConnectivityInfo#getNetworkDetails()} (sim_id, apn, sub_type,
 * operator_name, network_interface, network_type, as far as known).
 */
public class SetNetworkInfoJavascriptEvaluator implements JavascriptEvaluator {

    private static final String TAG = "NMS:SetNetworkInfoJavascriptEvaluator";

    private static final SetNetworkInfoJavascriptEvaluator instance = new SetNetworkInfoJavascriptEvaluator();

    public static SetNetworkInfoJavascriptEvaluator getInstance() {
        return instance;
    }

    private SetNetworkInfoJavascriptEvaluator() {
    }

    /**
     * The script, or null (kept queued) when the message cannot be built.
     */
    @Override
    public String evaluate(final Context context) {
        try {
            final JSONObject jsNativeMessage = new JSONObject();
            jsNativeMessage.put("cmd", "setNetworkInfo");
            jsNativeMessage.put("data", new JSONObject(new ConnectivityInfo(context).getNetworkDetails()));
            // Same escaping as WebViewClientVisitor: the text goes inside a single-quoted literal.
            final String message = jsNativeMessage.toString().replace("\\", "\\\\").replace("'", "\\'");
            return "window.NativeMessageHandler.postMessage('" + message + "')";
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
            return null;
        }
    }
}
