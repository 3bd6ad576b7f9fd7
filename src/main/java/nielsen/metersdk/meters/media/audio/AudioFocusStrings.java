package nielsen.metersdk.meters.media.audio;

import org.json.JSONObject;

import nielsen.metersdk.fdl.FDL;

/**
 * The audio focus states that the audio playback of the device gives a media session: some
 * playback started (GAIN) or all of it stopped (LOSS).
 */
public class AudioFocusStrings {
    private static final String TAG = "NGM:AudioFocusStrings";
    private static final AudioFocusStrings instance = new AudioFocusStrings();

    public final String FOCUS_CHANGE = "focus_change";
    public final String GAIN = "GAIN";
    public final String LOSS = "LOSS";

    public static AudioFocusStrings getInstance() {
        return instance;
    }

    /**
     * The state in an audio focus event's data (its JSON text) as the shared literal that the
     * duration rules compare by identity, or null.
     */
    public String getRawData(String data) {
        try {
            String focusChange = new JSONObject(data).optString(FOCUS_CHANGE);
            if (GAIN.equals(focusChange)) {
                return GAIN;
            }
            if (LOSS.equals(focusChange)) {
                return LOSS;
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return null;
    }
}
