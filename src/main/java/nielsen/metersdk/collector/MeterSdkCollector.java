package nielsen.metersdk.collector;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gathers what the meters record and what the app adds, for the server.
 */
public class MeterSdkCollector implements MeterSdkCollectorInterface {
    private static MeterSdkCollector instance;

    private final List<CollectionListener> collectionListeners = new CopyOnWriteArrayList<>();

    private MeterSdkCollector() {
    }

    public static synchronized MeterSdkCollector getInstance(Context context) {
        if (instance == null) {
            instance = new MeterSdkCollector();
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
}
