package nielsen.metersdk.collector;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Gathers what the meters record and what the app adds, for the server.
 */
public class MeterSdkCollector implements MeterSdkCollectorInterface {
    private static final String TAG = "NMS:MeterSdkCollector";
    private static MeterSdkCollector instance;

    private final List<CollectionListener> collectionListeners = new CopyOnWriteArrayList<>();
    private final Context context;

    private MeterSdkCollector(Context context) {
        this.context = context;
    }

    public static synchronized MeterSdkCollector getInstance(Context context) {
        if (instance == null) {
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
        params.putStringPref(context, "last_error", String.valueOf(error));
        params.putLongPref(context, "last_error_time", System.currentTimeMillis());
    }
}
