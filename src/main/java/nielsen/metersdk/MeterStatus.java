package nielsen.metersdk;

import android.content.Context;
import android.os.SystemClock;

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
        jo.put("log_count", getLogFilesCount(context));
        jo.put("log_size", getLogFilesSize(context));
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

    /**
     * Records an error, as the status message's last_error reports it.
     */
    public void setErrorOccurred(Context context, String error, StringBuilder details) {
        MeterSdkCollector.getInstance(context).handleError(error);
    }

    public void setHeartbeatFailed(Context context) {
        params.putLongPref(context, "heartbeat_failed", System.currentTimeMillis());
    }

    /**
     * The heartbeat sent at pulseTime was answered.
     */
    public void handleHeartbeatAck(Context context, long pulseTime) {
        params.putLongPref(context, "last_heartbeat", pulseTime);
    }

    public void setCmdQueueLastOperation(Context context, long time) {
        params.putLongPref(context, "cmd_queue_last_operation", time);
    }

    public long getCmdQueueLastOperation(Context context) {
        return params.getLongPref(context, "cmd_queue_last_operation", 0L);
    }

    public void setCmdQueueNextOperation(Context context, long time) {
        params.putLongPref(context, "cmd_queue_next_operation", time);
    }

    public void clearCmdQueueNextOperation(Context context) {
        params.putLongPref(context, "cmd_queue_next_operation", 0L);
    }

    /**
     * How long the next command queue check is overdue, 0 when it is not.
     */
    public long getCmdQueuePostDue(Context context) {
        long next = params.getLongPref(context, "cmd_queue_next_operation", 0L);
        return next > 0 ? Math.max(0, System.currentTimeMillis() - next) : 0;
    }

    /**
     * An event log upload succeeded now.
     */
    public void setEventLogUploaded(Context context) {
        params.putLongPref(context, "time_of_event_log_upload", System.currentTimeMillis());
        params.putLongPref(context, "elapsed_time_of_event_log_upload", SystemClock.elapsedRealtime());
    }

    /**
     * The time of the last successful event log upload, 0 before the first.
     */
    public long getTimeOfEventLogUpload(Context context) {
        return params.getLongPref(context, "time_of_event_log_upload", 0L);
    }

    public long getElapsedTimeOfLogUpload(Context context) {
        return params.getLongPref(context, "elapsed_time_of_event_log_upload", 0L);
    }

    public int getLogFilesCount(Context context) {
        File[] files = getLogFiles(context);
        return files == null ? 0 : files.length;
    }

    public long getLogFilesSize(Context context) {
        long size = 0;
        File[] files = getLogFiles(context);
        for (int i = 0; files != null && i < files.length; i++) {
            size += files[i].length();
        }
        return size;
    }

    public int getOnAlarmCount(Context context) {
        return params.getIntPref(context, "on_alarm_count", 0);
    }

    public int getMissedOpsCount(Context context) {
        return params.getIntPref(context, "missed_ops_count", 0);
    }

    private File[] getLogFiles(Context context) {
        return new File(context.getFilesDir(), MeterSdkConstants.Config.FOLDER_NAME).listFiles();
    }
}
