package nielsen.metersdk.utilities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON array utility functions
 */
public class JSONArrayUtil {
    private static final JSONArrayUtil instance = new JSONArrayUtil();
    private final String LOG_TAG = "NMS:JSONArrayUtil";
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    public final String SIZE = " array size: ";
    private final String GET_JSON_LIST = "getJSONList";
    private final String GET_ARRAY = "toStringList array size: ";
    private final String LOAD = "getJSONList - total: ";
    private final String VALUE = "value";
    public final String _ARRAY = "_array";

    public JSONArrayUtil() {

    }


    public static JSONArrayUtil getInstance() {
        return instance;
    }

    /**
     * Get the JSON array stored in params as a List of JSONObjects.
     * @param context used for retrieving the params from shared preferences
     * @param key store containing the array
     * @return List of JSONObjects
     */
    public List<JSONObject> getJSONList(Context context, String key) {
        FDL.d(LOG_TAG, GET_JSON_LIST);
        List<JSONObject> json = new ArrayList<>();
        // Any failure, including a stored entry that is not a JSON object or a null list, is
        // logged and not thrown. The objects parsed before the failure are still returned, so a
        // bad entry truncates the result.
        try {
            List<String> array = params.getParamValues(context, key);
            int n = array.size();
            String p;
            JSONObject o;
            for (int i = 0; i < n; i++) {
                p = array.get(i);
                o = new JSONObject(p);
                json.add(o);
            }
            FDL.d(LOG_TAG, LOAD + json.size());
        } catch (Exception e) {
            FDL.e(LOG_TAG, ExceptionUtil.getInstance().EXCEPTION, e);
        }
        return json;
    }

    /**
     * Get a string array list from a JSON object key which is an array.
     * @param jsonObject object with array
     * @param key key to array
     * @return string array list
     */
    public List<String> toStringList(JSONObject jsonObject, String key)
            throws JSONException {
        // The builder is reused by the overload below, which clears it and writes the size
        // message.
        StringBuilder sb = new StringBuilder();
        JSONArray jsonArray = jsonObject.getJSONArray(key);
        sb.append(GET_ARRAY).append(key);
        FDL.d(LOG_TAG, sb.toString());
        return toStringList(jsonArray, sb);
    }

    /**
     * Convert a JSON array to a string array list.
     * @param array JSON array
     * @param sb string builder
     * @return string array list
     * @throws JSONException json exception
     */
    public List<String> toStringList(JSONArray array, StringBuilder sb)
            throws JSONException {
        int n = array.length();
        // Clears whatever the caller put in the builder, so its earlier contents are lost.
        sb.delete(0, sb.length());
        sb.append(SIZE).append(n);
        FDL.d(LOG_TAG, sb.toString());
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Every item goes through fromJSON. Example: ["a", {"value":"b"}, {"x":1}] gives ["",
            // "b", "{\"x\":1}"], because plain strings and numbers fail to parse as objects.
            String value = fromJSON(array.get(i).toString());
            list.add(value);
        }
        return list;
    }

    /**
     * Convert a String JSON array to a string array list.
     * @param array JSON array
     * @param sb string builder
     * @return string array list
     * @throws JSONException json exception
     */
    public List<String> toStringListFromStringArray(JSONArray array, StringBuilder sb)
            throws JSONException {
        int n = array.length();
        // The builder is only cleared here, never written.
        sb.delete(0, sb.length());
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Items are kept as their toString form, with no "value" extraction.
            String s = array.get(i).toString();
            list.add(s);
        }
        return list;
    }

    /**
     * Get the "value" field of a JSON array item; the item itself if it has none,
     * an empty string if it cannot be parsed.
     * @param jsonArray JSON array item
     * @return item value
     */
    public String fromJSON(String jsonArray) {
        // Objects without a "value" field are returned as the original text.
        String res = jsonArray;
        try {
            JSONObject o = new JSONObject(jsonArray);
            if (o.has(VALUE)) {
                res = o.getString(VALUE);
            }
        } catch (JSONException e) {
            FDL.e(LOG_TAG, "Error getting array index value from JSON: " + jsonArray, e);
            res = "";
        }
        return res;
    }
}
