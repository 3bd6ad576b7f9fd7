package nielsen.metersdk.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a media session's event history: its name, its data, the device time it happened
 * at and, for the events that a state name stands for (playback state, audio focus, picture in
 * picture, transport notification), that state as rawData.
 */
public class MediaEvent {
    private final String event;
    private final JSONObject data;
    private final long time;
    // The packages that had a media session when the event, which no single package caused, happened.
    private final List<String> packageHistory;
    public String rawData;
    // The events of an earlier session that this one carries on.
    public final List<MediaEvent> continuedMediaEventList = new ArrayList<>();

    public MediaEvent(String event, JSONObject data, long time) {
        this(event, data, null, time, null);
    }

    public MediaEvent(String event, JSONObject data, String rawData, long time) {
        this(event, data, rawData, time, null);
    }

    public MediaEvent(String event, JSONObject data, String rawData, long time, List<String> packageHistory) {
        this.event = event;
        this.data = data;
        this.rawData = rawData;
        this.time = time;
        this.packageHistory = packageHistory;
    }

    public String getEvent() {
        return event;
    }

    public JSONObject getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public List<String> getPackageHistory() {
        return packageHistory;
    }

    /**
     * The form that MediaInfo.load reads back: event, data and device_time.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", event);
        jsonObject.put("data", data);
        jsonObject.put("device_time", time);
        return jsonObject;
    }
}
