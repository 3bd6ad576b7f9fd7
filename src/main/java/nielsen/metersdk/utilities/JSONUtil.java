package nielsen.metersdk.utilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON utility functions.
 */
public class JSONUtil {
    private static final JSONUtil instance = new JSONUtil();
    public final String EMPTY_JSON_AS_STRING = "{}";

    public JSONUtil() {

    }

    /**
     * Get instance.
     * @return json util
     */
    public static JSONUtil getInstance() {
        return instance;
    }

    /**
     * Add.
     * @param jo json object
     * @param name name
     * @param values string values
     */
    public void add(JSONObject jo, String name, String[] values) throws JSONException {
        // An empty values array stores an empty JSON array. An existing entry under name is
        // replaced.
        JSONArray jsArr = new JSONArray();
        for (String s : values) {
            jsArr.put(s);
        }
        jo.put(name, jsArr);
    }

    /**
     * Merge.
     * @param jsonArray json array
     * @param jsonArrays json arrays
     */
    public void merge(JSONArray jsonArray, List<JSONArray> jsonArrays) throws JSONException {
        int n = jsonArrays.size();
        for (int i = 0; i < n; i++) {
            // Appends in list order and modifies jsonArray in place.
            merge(jsonArray, jsonArrays.get(i));
        }
    }

    /**
     * Merge.
     * @param json json object
     * @param jsonObjects json objects
     */
    public void merge(JSONObject json, List<JSONObject> jsonObjects) throws JSONException {
        int n = jsonObjects.size();
        for (int i = 0; i < n; i++) {
            // Later objects in the list overwrite keys set by earlier ones.
            merge(json, jsonObjects.get(i));
        }
    }

    /**
     * Merge.
     * @param jsonArraySrc json array src
     * @param jsonArrayToBeAppended json array to be appended
     */
    public void merge(JSONArray jsonArraySrc, JSONArray jsonArrayToBeAppended)
            throws JSONException {
        int n = jsonArrayToBeAppended.length();
        for (int i = 0; i < n; i++) {
            // Duplicates are kept, and the source array grows in place.
            jsonArraySrc.put(jsonArrayToBeAppended.get(i));
        }
    }

    /**
     * Merge.
     * @param jsonObjectSrc JSON object src
     * @param jsonObjectToBeAppended json object to be appended
     */
    public void merge(JSONObject jsonObjectSrc, JSONObject jsonObjectToBeAppended)
            throws JSONException {
        JSONArray names = jsonObjectToBeAppended.names();
        // org.json returns null names for an empty object, so there is nothing to copy.
        if (names == null) {
            return;
        }
        int n = names.length();
        for (int i = 0; i < n; i++) {
            String key = names.getString(i);
            // An existing key in the source is overwritten by the appended object's value.
            jsonObjectSrc.put(key, jsonObjectToBeAppended.get(key));
        }
    }

    /**
     * Convert from bitwise integer to json array.
     * @param arrayBitwise array with bitwises
     * @param arrayString array with Strings
     * @param sum sum of integers from the first array
     * @return JSON array
     */
    public JSONArray toJSONArrayFromBitwiseData(int[] arrayBitwise,
                                                      String[] arrayString, int sum) {
        JSONArray ja = new JSONArray();
        // The sum itself is always the first element. It is followed by the label of every flag
        // whose bits are all set in sum.
        ja.put(sum);

        int n = arrayBitwise.length;
        for (int i = 0; i < n; i++) {
            int k = arrayBitwise[i];
            // Example: flags {1,2,4}, labels {"a","b","c"}, sum 5 gives [5,"a","c"]. A flag of 0
            // always matches. arrayString must be at least as long as arrayBitwise.
            if ((sum & k) == k) {
                ja.put(arrayString[i]);
            }
        }
        return ja;
    }

    /**
     * Create JSONArray from a List of Strings.
     * @param values list of strings
     * @return JSONArray as JSON
     */
    public JSONArray toJsonArray(List<String> values) {
        JSONArray jsonArray = new JSONArray();

        int n = values.size();
        for (int i = 0; i < n; i++) {
            jsonArray.put(values.get(i));
        }
        return jsonArray;
    }
}
