package nielsen.metersdk.localvpn.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The VPN rules for this device: a JSON array kept in the app's default preferences under
 * "vpn_config". Each rule has an "action" ("disable" or "restart") and names the networks it applies
 * to by "type_name" or by "IPv6Address".
 */
public class VpnConfigUtil {
    private static final String TAG = "VPN:VpnConfigUtil";
    private static final String VPN_CONFIG = "vpn_config";

    private static final VpnConfigUtil instance = new VpnConfigUtil();

    public static VpnConfigUtil getInstance() {
        return instance;
    }

    /**
     * The rules in their stored order; none when nothing is stored or the text is not a JSON array.
     */
    public List<JSONObject> getVpnConfigForDevice(Context context) {
        List<JSONObject> rules = new ArrayList<>();
        String config = PreferenceManager.getDefaultSharedPreferences(context).getString(VPN_CONFIG, null);
        if (config == null) {
            return rules;
        }
        try {
            JSONArray array = new JSONArray(config);
            for (int i = 0; i < array.length(); i++) {
                JSONObject rule = array.optJSONObject(i);
                if (rule != null) {
                    rules.add(rule);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return rules;
    }
}
