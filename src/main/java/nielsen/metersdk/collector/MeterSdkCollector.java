package nielsen.metersdk.collector;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbConstants;
import nielsen.metersdk.dualsim.DualSimDetails;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.AppsODMeter;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.networkstats.NetworkStatsFactory;
import nielsen.metersdk.utilities.EventLogRequestListener;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkJsonUtility;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;

/**
 * Gathers what the meters record and what the app adds, for the server.
 */
public class MeterSdkCollector implements MeterSdkCollectorInterface {
    private static final String TAG = "NMS:MeterSdkCollector";
    // The preference keys of the last error, which MeterStatus reads for the heartbeat.
    public static final String LAST_ERROR = "last_error";
    public static final String LAST_ERROR_TIME = "last_error_time";
    // The records of media sessions still going on, which the media meter keeps.
    private static final Set<String> KEPT_TABLES = Set.of(DbConstants.Tables.MEDIA_MEASUREMENT_EXISTING,
            DbConstants.Tables.MEDIA_MEASUREMENT_EXISTING_EVENT_HISTORY);
    private static MeterSdkCollector instance;

    private final List<CollectionListener> collectionListeners = new CopyOnWriteArrayList<>();
    private final Context context;

    private MeterSdkCollector(Context context) {
        this.context = context;
    }

    /**
     * The collector of the application that context belongs to.
     */
    public static synchronized MeterSdkCollector getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MeterSdkCollector(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void addCollectionListener(CollectionListener collectionListener) {
        collectionListeners.add(collectionListener);
    }

    @Override
    public void removeAllCollectionListeners() {
        collectionListeners.clear();
    }

    /**
     * Lets each listener add the app's data to the heartbeat jo.
     */
    public void appendWrapperDataForHeartbeat(JSONObject jo, boolean isTestMsg, String reason) throws JSONException {
        for (CollectionListener collectionListener : collectionListeners) {
            collectionListener.onAppendWrapperDataForHeartbeat(jo, isTestMsg, reason);
        }
    }

    /**
     * Records a failed upload as the last error, which the heartbeat's status reports.
     */
    public void handleError(String error) {
        FDL.e(TAG, "handleError: " + error);
        MeterSdkParams params = MeterSdkParams.getInstance();
        params.putStringPref(context, LAST_ERROR, String.valueOf(error));
        params.putLongPref(context, LAST_ERROR_TIME, System.currentTimeMillis());
    }

    /**
     * Runs each periodic meter whose interval in use (Config.DEFAULT_INTERVAL until
     * dynamicIntervalSp sets one) has passed since it last ran: the installed apps (the first
     * collection records them as "initial" once), the device's details, the SIM and network
     * details, and the traffic counts per app and per interface.
     */
    public void runMeters(String packageName) {
        MeterSdkParams params = MeterSdkParams.getInstance();
        MeterSdkConstants constants = MeterSdkConstants.getInstance();
        long now = System.currentTimeMillis();
        params.putLongPref(context, constants.LAST_COLLECTION_ATTEMPT, now);
        if (!params.getBoolPref(context, constants.NOT_FIRST_COLLECTION_ATTEMPT, false)) {
            new AppsODMeter(context).getAppsOnDevice();
            params.putBoolPref(context, constants.NOT_FIRST_COLLECTION_ATTEMPT, true);
            params.putLongPref(context, MeterSdkConstants.Config.LAST_COLLECTION_TIME + MeterSdkConstants.Config.APP_OD_METER, now);
        }
        int[] meterIds = {MeterSdkConstants.Config.APP_OD_METER, MeterSdkConstants.Config.DEVICE_INFO_METER,
                MeterSdkConstants.Config.SIM_NETWORK_METER, MeterSdkConstants.Config.DATA_USAGE_APP_METER,
                MeterSdkConstants.Config.DATA_USAGE_METER};
        for (int meterId : meterIds) {
            String lastRun = MeterSdkConstants.Config.LAST_COLLECTION_TIME + meterId;
            long interval = params.getLongPref(context, constants.METER_ID_AS_INDEX_TO_PARAM_NAME[meterId],
                    MeterSdkConstants.Config.DEFAULT_INTERVAL);
            if (now - params.getLongPref(context, lastRun, 0L) < interval) {
                continue;
            }
            params.putLongPref(context, lastRun, now);
            try {
                switch (meterId) {
                    case MeterSdkConstants.Config.APP_OD_METER:
                        new AppsODMeter(context).getAppsOnDevice();
                        break;
                    case MeterSdkConstants.Config.DEVICE_INFO_METER:
                        DeviceInfoMeter.getInstance().retrieveDeviceInfo(context, packageName, true);
                        break;
                    case MeterSdkConstants.Config.SIM_NETWORK_METER:
                        new DualSimDetails(context);
                        break;
                    case MeterSdkConstants.Config.DATA_USAGE_APP_METER:
                        new NetworkStatsFactory(context).readNetworkStatsDetail();
                        break;
                    default:
                        new NetworkStatsFactory(context).readDataUsageStats();
                        break;
                }
            } catch (Exception e) {
                FDL.e(TAG, "runMeters " + meterId, e);
            }
        }
    }

    /**
     * Writes the rows recorded so far, under the device's details, into a pending data file, removes
     * them from the database and has the listener post the pending files with
     * onTokenFetchedBehavior. With isTestingFile the file goes to the testing folder, and the rows
     * stay and nothing is posted.
     */
    public void postDatatoServer(int onTokenFetchedBehavior, EventLogRequestListener eventLogRequestListener,
                                 String packageName, boolean isTestingFile) {
        try {
            DbAdapter dbAdapter = DbAdapter.getDbAdapter(context);
            JSONObject rows = dbAdapter.getRows(KEPT_TABLES);
            if (rows.length() > 0) {
                JSONObject jo = new JSONObject();
                MeterSdkJsonUtility.getInstance().addJSONDeviceInfoElement(jo, context, packageName);
                jo.put(DbConstants.DATA, rows);
                String setName = Utility.getHardwareID(context) + "_" + FDL.getTimestamp();
                if (Utility.createFile(context, jo.toString(), setName, ".json", true, isTestingFile) && !isTestingFile) {
                    dbAdapter.deleteRows(rows);
                }
            }
        } catch (Exception e) {
            FDL.e(TAG, "postDatatoServer", e);
        }
        MeterSdkParams.getInstance().putLongPref(context, MeterSdkConstants.LAST_POSTING, System.currentTimeMillis());
        if (!isTestingFile) {
            eventLogRequestListener.retrySending(-1, onTokenFetchedBehavior);
        }
    }

    /**
     * Adds the parameters, as {name, value} pairs, to the answer of a get-param command.
     */
    public void appendParams(JSONObject ackJo) throws JSONException {
        ackJo.put(DbConstants.PARAMS, MeterSdkParams.getInstance().collectParams(context));
    }
}
