/*
 * Holds one push notification as a timestamp string, a text string and a read flag, and converts
 * it to and from a JSON object keyed by the public constants. fromJSON reads back exactly the
 * three keys toJSON writes. After construction the read flag can only change from false to true,
 * through markRead.
 */
package com.torvetia.meter.models;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {

    private static final String TAG = "NMS:PushNotification";
    private static final String ERROR_CREATING_FROM_JSON = "Error creating PushNotification from JSON ";
    private final String ERROR_CONVERTING_TO_JSON = "Error converting PushNotification to JSON ";

    public static final String NOTIFICATION_TIMESTAMP = "notification_timestamp";
    public static final String NOTIFICATION_TEXT = "notification_text";
    public static final String NOTIFICATION_IS_READ = "notification_is_read";

    private String mTimestamp;
    private String mNotificationText;
    private boolean mIsRead;

    public PushNotification(String mTimestamp, String mNotificationText, boolean mIsRead) {
        this.mTimestamp = mTimestamp;
        this.mNotificationText = mNotificationText;
        this.mIsRead = mIsRead;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getText() {
        return mNotificationText;
    }

    public boolean isRead() {
        return mIsRead;
    }

    /**
     * There is no way to mark a notification unread again; a new instance is needed for that.
     */
    public void markRead() {
        mIsRead = true;
    }

    /**
     * On a JSONException the error is logged and the object is still returned, holding only the
     * keys put before the failure. With Android's JSONObject, putting a null timestamp or text
     * removes that key, so fromJSON would later reject the result.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(NOTIFICATION_TIMESTAMP, mTimestamp);
            json.put(NOTIFICATION_TEXT, mNotificationText);
            json.put(NOTIFICATION_IS_READ, mIsRead);
        } catch (JSONException e) {
            FDL.e(TAG, ERROR_CONVERTING_TO_JSON, e);
        }
        return json;
    }

    /**
     * Returns null, after logging, when the string is not valid JSON or any of the three keys is
     * missing or cannot be read as the needed type, so callers must check for null before use.
     */
    public static PushNotification fromJSON(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String timestamp = obj.getString(NOTIFICATION_TIMESTAMP);
            String text = obj.getString(NOTIFICATION_TEXT);
            boolean isRead = obj.getBoolean(NOTIFICATION_IS_READ);
            return new PushNotification(timestamp, text, isRead);
        } catch (JSONException e) {
            FDL.e(TAG, ERROR_CREATING_FROM_JSON, e);
        }
        return null;
    }
}
