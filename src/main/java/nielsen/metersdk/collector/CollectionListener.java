package nielsen.metersdk.collector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app that runs the meter SDK: it adds its own data to what the collector sends.
 */
public interface CollectionListener {
    /**
     * Adds the app's data to the heartbeat jo.
     */
    void onAppendWrapperDataForHeartbeat(JSONObject jo, boolean isTestMsg, String reason) throws JSONException;
}
