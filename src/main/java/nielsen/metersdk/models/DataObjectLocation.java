/*
 * Location record that writes its time, name, address and coordinates into a JSON object.
 */
package nielsen.metersdk.models;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataObjectLocation extends  DataObject{
    private static final String LOG_TAG = "NMS:DataObjectLocation";
    public long locTime;
    public String locName;
    public String locAddress;
    public double locLon;
    public double locLat;
    public double locAlt;

    @Override
    public final JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("device_time", this.locTime);
            jsonObject.put("name", this.locName);
            jsonObject.put("address",this.locAddress);
            // Coordinates are written as strings in latitude, longitude, altitude order, so 51.5,
            // -0.1, 20.0 become ["51.5","-0.1","20.0"]. org.json adds no name or address key when
            // that value is null.
            JSONArray coordinates = new JSONArray()
                    .put(String.valueOf(locLat))
                    .put(String.valueOf(locLon))
                    .put(String.valueOf(locAlt));

            jsonObject.put("coordinates",coordinates);
        }catch (JSONException e){
            // On a JSON error the partly filled object is still returned, not null.
            FDL.e(LOG_TAG,"Error converting data to JSON ",e);
        }

        return jsonObject;

    }

    @Override
    public void toDB(Context context) {

    }
}
