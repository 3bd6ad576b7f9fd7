package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import com.torvetia.meter.tdcp.TdcsCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's command text, as the command queue and the fake EULA messages give it:
 * <pre>
 * {"tdcp":{"pending":&lt;commands still queued after these&gt;,
 *          "cmd":[{"name":"&lt;TdcpCommand wire name&gt;","id":&lt;id, above 0 to run&gt;,"data":{...}}, ...]}}
 * </pre>
 * An empty "cmd" list is an empty queue.
 */
public class TdcpSmsJson {

    private static final String TAG = "NMS:TdcpSmsJson";
    private static final TdcpSmsJson instance = new TdcpSmsJson();

    /**
     * What parseSMS gives for text it cannot read; callers compare by identity.
     */
    public final List<TdcsCommand> NO_COMMANDS = Collections.unmodifiableList(new ArrayList<>());

    public static TdcpSmsJson getInstance() {
        return instance;
    }

    public List<TdcsCommand> parseSMS(Context context, String text) {
        try {
            JSONObject tdcp = new JSONObject(text).getJSONObject("tdcp");
            JSONArray commands = tdcp.getJSONArray("cmd");
            int pending = tdcp.optInt("pending", -1);
            TdcpGetCmdResponseProcessorAWSVisitor visitor = new TdcpGetCmdResponseProcessorAWSVisitor(context);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                JSONObject data = command.optJSONObject("data");
                visitor.visitCommand(command.getString("name"), command.getString("id"),
                        data != null ? data : new JSONObject(), sb);
                visitor.cmdList.get(i).setPendingCmds(pending);
            }
            return visitor.cmdList;
        } catch (Exception e) {
            FDL.e(TAG, "parseSMS", e);
            return NO_COMMANDS;
        }
    }
}
