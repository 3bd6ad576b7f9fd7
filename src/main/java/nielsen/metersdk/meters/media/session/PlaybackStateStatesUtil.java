package nielsen.metersdk.meters.media.session;

import org.json.JSONObject;

import nielsen.metersdk.fdl.FDL;

/**
 * The names of PlaybackState's states (STATE_NONE = 0 to STATE_SKIPPING_TO_QUEUE_ITEM = 11), as
 * the shared literals that playback state events carry as rawData.
 */
public class PlaybackStateStatesUtil {
    private static final String TAG = "NGM:PlaybackStateStatesUtil";
    private static final PlaybackStateStatesUtil instance = new PlaybackStateStatesUtil();

    public final String STATE = "state";
    public final String PLAYING = "PLAYING";

    private final String[] STATES = new String[]{
            "NONE", "STOPPED", "PAUSED", PLAYING, "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR",
            "CONNECTING", "SKIPPING_TO_PREVIOUS", "SKIPPING_TO_NEXT", "SKIPPING_TO_QUEUE_ITEM"
    };

    public static PlaybackStateStatesUtil getInstance() {
        return instance;
    }

    public String toString(int state) {
        return state >= 0 && state < STATES.length ? STATES[state] : "UNKNOWN_" + state;
    }

    /**
     * The state named in a playback state event's data (its JSON text), or null.
     */
    public String getRawData(String data) {
        try {
            String state = new JSONObject(data).optString(STATE);
            for (String name : STATES) {
                if (name.equals(state)) {
                    return name;
                }
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return null;
    }

    public boolean isState(String rawData) {
        for (String name : STATES) {
            if (name == rawData) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlaying(String rawData) {
        return rawData == PLAYING;
    }
}
