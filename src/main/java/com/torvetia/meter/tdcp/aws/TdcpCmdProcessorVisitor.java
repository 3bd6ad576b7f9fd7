package com.torvetia.meter.tdcp.aws;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.adapters.DeviceItem;
import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.tdcp.ConfigChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts on a login (PLV) reply: stores the parameters it carries ("param") and, for a login, hands
 * the outcome to the login's handler as ACK_INIT_MSG (arg1 the request's time, arg2 the status
 * code) with a Bundle of the panelist, devices, country and EULA links, whose pages it downloads.
 */
public class TdcpCmdProcessorVisitor {

    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final String username;
    private final String password;
    private final String mobileId;
    private final String panelistId;
    private final Handler handler;
    private final int totalTime;
    private final int statusCode;

    /**
     * Stores the parameters only.
     */
    public TdcpCmdProcessorVisitor() {
        this(null, null, null, null, null, 0, 200);
    }

    public TdcpCmdProcessorVisitor(String username, String password, String mobileId, String panelistId, Handler handler,
                                   int totalTime, int statusCode) {
        this.username = username;
        this.password = password;
        this.mobileId = mobileId;
        this.panelistId = panelistId;
        this.handler = handler;
        this.totalTime = totalTime;
        this.statusCode = statusCode;
    }

    public void visit(Context context, JSONObject reply) throws JSONException {
        JSONObject param = reply.optJSONObject("param");
        if (param != null) {
            TdcpGetConfigJson.getInstance().updateOdmConfigParams(context, param, ConfigChangeListener.getInstance(), false);
        }
        if (handler == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("selected_mobile_id", mobileId);
        bundle.putString("panelistid", reply.optString("panelistid", panelistId));
        bundle.putStringArrayList("mobileid", getStrings(reply.optJSONArray("mobileid")));
        bundle.putStringArrayList("devicelink", getStrings(reply.optJSONArray("devicelink")));
        bundle.putString("devicelabel", reply.optString("devicelabel", null));
        bundle.putString("countryid", reply.optString("countryid", null));
        bundle.putString("version", reply.optString("version", null));
        JSONArray devices = reply.optJSONArray("devices");
        if (devices != null) {
            ArrayList<DeviceItem> items = new ArrayList<>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                items.add(new DeviceItem(device.optString("name", null), device.optBoolean("metered"),
                        device.optString("mobileid", null)));
            }
            bundle.putParcelableArrayList("devices", items);
        }
        JSONArray eulas = reply.optJSONArray("eula_links");
        if (eulas == null) {
            eulas = reply.optJSONArray("eulaLinks");
        }
        ArrayList<Eula> eulaLinks = new ArrayList<>();
        boolean unableToDownloadEula = false;
        for (int i = 0; eulas != null && i < eulas.length(); i++) {
            Eula eula = Eula.fromJSON(eulas.getJSONObject(i));
            List<String> lines = eulaUtil.getEula(context, eula.getLink());
            if (lines.isEmpty()) {
                unableToDownloadEula = true;
            } else {
                eula.setMultipage(eulaUtil.checkMultipage(lines));
            }
            eulaLinks.add(eula);
        }
        bundle.putParcelableArrayList("eula_links", eulaLinks);
        bundle.putBoolean("unable_to_download_eula", unableToDownloadEula);
        handler.sendMessage(Message.obtain(handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), totalTime, statusCode, bundle));
    }

    private ArrayList<String> getStrings(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }
}
