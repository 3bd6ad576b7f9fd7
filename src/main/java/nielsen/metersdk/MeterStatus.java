package nielsen.metersdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The meter's own state as the heartbeat reports it: the pending data files, the last error and
 * the counters of the command queue, the alarm restarts and the missed operations.
 */
public class MeterStatus {
    private static final MeterStatus instance = new MeterStatus();

    private final MeterSdkParams params = MeterSdkParams.getInstance();

    public static MeterStatus getInstance() {
        return instance;
    }

    /**
     * Always holds log_count and log_size (the pending data files) and, when one was recorded, the
     * last error; each flag adds the named counters.
     */
    public JSONObject getJSONStatusMessageElement(Context context, boolean withCommandQueue, boolean withAlarmRestarts,
                                                  boolean withMissedOps, boolean withHeartbeat) throws JSONException {
        JSONObject jo = new JSONObject();
        File[] files = new File(context.getFilesDir(), MeterSdkConstants.Config.FOLDER_NAME).listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        jo.put("log_count", files == null ? 0 : files.length);
        jo.put("log_size", size);
        String error = params.getStringPref(context, MeterSdkCollector.LAST_ERROR);
        if (error != null) {
            jo.put("last_error", error);
            jo.put("last_error_time", params.getLongPref(context, MeterSdkCollector.LAST_ERROR_TIME, 0L));
        }
        if (withCommandQueue) {
            jo.put("cq_success", params.getLongPref(context, "cmd_queue_last_operation", 0L));
            jo.put("cq_next", params.getLongPref(context, "cmd_queue_next_operation", 0L));
        }
        if (withAlarmRestarts) {
            jo.put("alarm_restarts", params.getIntPref(context, "on_alarm_count", 0));
        }
        if (withMissedOps) {
            jo.put("missed_ops_count", params.getIntPref(context, "missed_ops_count", 0));
        }
        if (withHeartbeat) {
            jo.put("last_heartbeat", params.getLongPref(context, "last_heartbeat", 0L));
        }
        return jo;
    }
}
