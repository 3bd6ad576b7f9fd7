/*
 * Captures a snapshot of device settings and persists it as one row of the emm_settings table
 * through toDB. Related settings are packed into small JSON objects and stored as strings in the
 * wifi, bluetooth, mobile_data, screen and location_access columns. time, airplane and androidId
 * go into their own columns. The public fields must be set before toDB is called.
 */
package nielsen.metersdk.models;

import android.content.ContentValues;
import android.content.Context;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;

import org.json.JSONObject;

public class DataObjectSettings extends DataObject {
	private static final String LOG_TAG = "NMS:DataObjectSettings";
	/**
	 * These are keys inside the nested JSON strings, not column names of the table.
	 */
	private static final String WIFI_ON = "wifi_on";
	private static final String BLUETOOTH_ON = "bluetooth_on";
	private static final String DATA_ENABLED = "data_enabled";
	private static final String WIFI_NOTIFICATION_ON = "wifi_notification_on";
	private static final String WIFI_SLEEP_POLICY = "wifi_sleep_policy";
	private static final String DATA_ROAMING = "data_roaming";
	private static final String SCREEN_OFF_TIMEOUT = "screen_off_timeout";
	private static final String SCREEN_BRIGHTNESS = "screen_brightness";
	private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
	private static final String SECURITY_TIMEOUT = "security_timeout";
	private static final String GPS_SATELLITES = "gps_satellites";
	private static final String WIFI_MOBILE = "wifi_mobile";

	public long time;
	public String wiFi;
	public String BT;
	public String data;
	public String airplane;
	public String wiFiNotification;
	public String wiFiSleep;
	public String gps;
	public String network;
	public String androidId;
	public String securityTimeout;
	public String screenTimeout;
	public String brightness;
	public String brightnessMode;
	public String roaming;

	/**
	 * Any exception, whether from building the JSON or from the database insert, is logged and
	 * swallowed, so a failure leaves no row and the caller is not told.
	 */
	@Override
	public void toDB(Context context) {
		try {
			ContentValues values = new ContentValues();
			values.put("device_time", time);

			// A field left null is omitted from its JSON object, since JSONObject.put removes null
			// values; e.g. wiFiSleep null yields only the wifi_on and wifi_notification_on keys.
			JSONObject wifiJson = new JSONObject();
			wifiJson.put(WIFI_ON, wiFi);
			wifiJson.put(WIFI_NOTIFICATION_ON, wiFiNotification);
			wifiJson.put(WIFI_SLEEP_POLICY, wiFiSleep);
			values.put("wifi", wifiJson.toString());

			JSONObject btJson = new JSONObject();
			btJson.put(BLUETOOTH_ON, BT);
			values.put("bluetooth", btJson.toString());

			JSONObject mobileJson = new JSONObject();
			mobileJson.put(DATA_ENABLED, data);
			mobileJson.put(DATA_ROAMING, roaming);
			values.put("mobile_data", mobileJson.toString());

			values.put("airplane_mode", airplane);

			JSONObject screenJson = new JSONObject();
			screenJson.put(SCREEN_OFF_TIMEOUT, screenTimeout);
			screenJson.put(SCREEN_BRIGHTNESS, brightness);
			screenJson.put(SCREEN_BRIGHTNESS_MODE, brightnessMode);
			screenJson.put(SECURITY_TIMEOUT, securityTimeout);
			values.put("screen", screenJson.toString());

			JSONObject locationJson = new JSONObject();
			locationJson.put(GPS_SATELLITES, gps);
			locationJson.put(WIFI_MOBILE, network);
			values.put("location_access", locationJson.toString());

			values.put("android_id", androidId);

			DbAdapter.getDbAdapter(context).insertData("emm_settings", values);
		} catch (Exception e) {
			FDL.e(LOG_TAG, "Exception", e);
		}
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}
}
