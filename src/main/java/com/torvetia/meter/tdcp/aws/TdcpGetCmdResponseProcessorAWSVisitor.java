package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.eula.PrivacyPolicyUtil;
import com.torvetia.meter.tdcp.TdcpCommand;
import com.torvetia.meter.tdcp.TdcsCommand;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one command of the server's command text into a TdcsCommand in cmdList. Each name of the
 * command's data becomes a data entry with its value as text, in the data's order; a link list
 * (a name ending in "_links") also carries its parsed links: Eulas for eula_links, privacy
 * policies (versioned by the data's createTime) for privacy_policy_links, multilanguage links
 * otherwise. The go-silent mode is the data's "mode".
 */
public class TdcpGetCmdResponseProcessorAWSVisitor {

    private static final String TAG = "NMS:TdcpGetCmdResponseProcessorAWSVisitor";

    public final List<TdcsCommand> cmdList = new ArrayList<>();
    private final Context context;

    public TdcpGetCmdResponseProcessorAWSVisitor(Context context) {
        this.context = context;
    }

    public void visitCommand(String cmdName, String id, JSONObject data, StringBuilder sb) throws JSONException {
        TdcsCommand command = new TdcsCommand(data.length());
        command.setCommand(cmdName);
        command.setCommandId(id);
        if (command.getCommand() == TdcpCommand.TDCP_CMD_GOSILENT) {
            command.setGoSilentMode(data.optString("mode", null));
        }
        JSONArray names = data.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            TdcsCommand.CommandData commandData = command.getCommandData()[i];
            commandData.m_TagAttrVal = name;
            commandData.m_TagVal = data.getString(name);
            if (name.endsWith("_links")) {
                commandData.m_extraData = getLinks(data, name);
            }
        }
        sb.setLength(0);
        sb.append("visitCommand - ").append(cmdName).append(" id: ").append(id).append(" data: ").append(data);
        FDL.d(TAG, sb.toString());
        cmdList.add(command);
    }

    private List<?> getLinks(JSONObject data, String name) throws JSONException {
        if (name.equals("eula_links")) {
            return EulaUtil.getInstance().getEulas(context, data.getJSONArray(name));
        } else if (name.equals("privacy_policy_links")) {
            return PrivacyPolicyUtil.getInstance().getPrivacyPolicy(data.getLong("createTime"), data.getJSONArray(name));
        }
        return TdcpGetConfigJson.getInstance().getMultiLanguageLinks(data, name);
    }
}
