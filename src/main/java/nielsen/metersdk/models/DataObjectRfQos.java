/*
 * Holds one radio signal and cell network sample and renders it as a flat JSON object through
 * toJSON. The current wall-clock time is stamped when toJSON runs, not when the sample is
 * captured. Callers fill the public fields directly before calling toJSON, and the constructor
 * supplies defaults so an unfilled sample still serializes.
 */
package nielsen.metersdk.models;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CommonStrings;

import org.json.JSONException;
import org.json.JSONObject;

public class DataObjectRfQos extends DataObject {
    private static final String LOG_TAG = "NMS:DataObjectRfQos";

    public int cellId, sid, nid;
    public String roaming, networkName, networkType, lac, phoneType;
    public Integer mcc, mnc, rssi, c2i, ecio;

    private final TelephonyConstants telephonyConstants = TelephonyConstants.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();

    public DataObjectRfQos() {
        super();
        c2i = ecio = telephonyConstants.ZERO;
        lac = "";
        networkType = phoneType = "UNKNOWN";
        rssi = -1;
    }

    @Override
    public void toDB(Context context) {

    }

    /**
     * Fields holding null, such as mcc or mnc when never set, are dropped from the output because
     * JSONObject.put removes a key whose value is null.
     */
    @Override
    public final JSONObject toJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_time", System.currentTimeMillis());
            jsonObject.put("rssi", rssi);
            jsonObject.put("c2i", c2i);
            jsonObject.put("ecio", ecio);
            jsonObject.put("snr", "");
            jsonObject.put("drc", "");
            jsonObject.put("error_rate", "");
            jsonObject.put("quality", "");

            // cellId, sid and nid are ints that default to 0, so 0 is emitted; only a negative
            // value such as -1 leaves the key out.
            if (cellId >= 0) {
                jsonObject.put("cell_id", cellId);
            }

            jsonObject.put("sector_pn", "");
            jsonObject.put("channel", "");

            if (sid >= 0) {
                jsonObject.put("sid", sid);
            }

            if (nid >= 0) {
                jsonObject.put("nid", nid);
            }

            jsonObject.put("mcc", mcc);
            jsonObject.put("mnc", mnc);

            jsonObject.put("lac", lac);
            jsonObject.put("roaming", roaming);
            jsonObject.put("network_operator_name", networkName);
            jsonObject.put("network_type", networkType);
            jsonObject.put("phone_type", phoneType);
        } catch (JSONException e) {
            FDL.e(LOG_TAG, "Error converting data to JSON ", e);
        }
        return jsonObject;
    }
}
