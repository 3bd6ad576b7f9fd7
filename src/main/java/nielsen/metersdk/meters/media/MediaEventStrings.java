package nielsen.metersdk.meters.media;

import org.json.JSONException;
import org.json.JSONObject;

import nielsen.metersdk.models.MediaEvent;

/**
 * The names and shared data of the media events, and the text forms that the recovery tables
 * keep.
 */
public class MediaEventStrings {
    private static final MediaEventStrings instance = new MediaEventStrings();

    public final String PIP_CLASS_END_EVENT = "picture_in_picture_class_end";
    public final String AUDIO_LOSS_WHILE_IN_PIP = "audio_loss_while_in_picture_in_picture";
    public final String ON_AUDIO_FOCUS_CHANGE_LIKELY_START_TIME = "onAudioFocusChange - likelyStartTime: ";
    public final String ON_AUDIO_FOCUS_CHANGE_LIKELY_END_TIME = "onAudioFocusChange - likelyEndTime: ";
    // The name that a copied event takes in the session that continues its own.
    public final String CONTINUED_ = "continued: ";
    public final String STATE = "state";
    public final String UNKNOWN = "Unknown";

    public final JSONObject EMPTY_JSON = new JSONObject();
    public final JSONObject TRUE_JSON = new JSONObject();
    public final JSONObject ZERO_DURATION = new JSONObject();

    private MediaEventStrings() {
        try {
            TRUE_JSON.put(STATE, "true");
            ZERO_DURATION.put("duration", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MediaEventStrings getInstance() {
        return instance;
    }

    public String toString(MediaEvent mediaEvent) throws JSONException {
        return mediaEvent.toJSON().toString();
    }

    /**
     * The state of a picture-in-picture or transport notification event as the shared literal
     * ("true", "false" or "Unknown") that MediaInfo compares by identity.
     */
    public String getRawData(JSONObject data) {
        String state = data.optString(STATE);
        if ("true".equals(state)) {
            return "true";
        }
        if ("false".equals(state)) {
            return "false";
        }
        return UNKNOWN;
    }

    /**
     * The name that mediaEvent takes when a continuing session copies it; sb is a scratch buffer.
     */
    public String getNextContinued(MediaEvent mediaEvent, StringBuilder sb) {
        sb.delete(0, sb.length());
        return sb.append(CONTINUED_).append(mediaEvent.getEvent()).toString();
    }
}
