package nielsen.metersdk.meters.media;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.audio.AudioFocusStrings;
import nielsen.metersdk.meters.media.session.PlaybackStateStatesUtil;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

/**
 * Questions about a media session's event history. Events that only the session's own
 * MediaController reports (playback states, metadata) are "media session specific"; audio focus
 * and usage events may belong to any package.
 */
public class MediaEventHistoryUtil {
    private static final String TAG = "NGM:MediaEventHistoryUtil";
    private static final MediaEventHistoryUtil instance = new MediaEventHistoryUtil();

    public final String PLAYBACK_STATE = "playback_state";
    public final String METADATA = "metadata";
    public final String AUDIO_FOCUS_CHANGE = "onAudioFocusChange - focusChange: ";
    public final String CONTINUED = "continued";

    private final PlaybackStateStatesUtil playbackStateStatesUtil = PlaybackStateStatesUtil.getInstance();

    public static MediaEventHistoryUtil getInstance() {
        return instance;
    }

    public boolean isAnyMediaSessionSpecificMediaEventWithMoreThanOnePlaybackState(List<MediaEvent> mediaEvents, StringBuilder sb) {
        Set<String> states = new HashSet<>();
        for (MediaEvent mediaEvent : mediaEvents) {
            if (playbackStateStatesUtil.isState(mediaEvent.rawData)) {
                states.add(mediaEvent.rawData);
            }
        }
        sb.delete(0, sb.length());
        sb.append("playback states used in duration: ").append(states);
        FDL.d(TAG, sb.toString());
        return states.size() > 1;
    }

    public boolean isAnyMediaSessionSpecificMediaEvent(List<MediaEvent> mediaEvents, StringBuilder sb) {
        for (MediaEvent mediaEvent : mediaEvents) {
            if (playbackStateStatesUtil.isState(mediaEvent.rawData) || mediaEvent.getEvent().endsWith(METADATA)) {
                sb.delete(0, sb.length());
                sb.append("media session specific event used in duration: ").append(mediaEvent.getEvent());
                FDL.d(TAG, sb.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * The audio focus loss that ended the session's duration, or null.
     */
    public MediaEvent getEndingAudioFocusChangeEvent(MediaInfo mediaInfo, StringBuilder sb) {
        List<MediaEvent> mediaEvents = mediaInfo.getDurationMediaEventList();
        for (int i = mediaEvents.size() - 1; i >= 0; i--) {
            MediaEvent mediaEvent = mediaEvents.get(i);
            if (AUDIO_FOCUS_CHANGE.equals(mediaEvent.getEvent()) && AudioFocusStrings.getInstance().LOSS.equals(mediaEvent.rawData)) {
                return mediaEvent;
            }
        }
        return null;
    }

    public boolean isAnyPlaybackStateEvent(MediaInfo mediaInfo) {
        for (MediaEvent mediaEvent : mediaInfo.getMediaEventHistory()) {
            if (PLAYBACK_STATE.equals(mediaEvent.getEvent())) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyPlaybackStatePlayingEvent(MediaInfo mediaInfo) {
        for (MediaEvent mediaEvent : mediaInfo.getMediaEventHistory()) {
            if (PLAYBACK_STATE.equals(mediaEvent.getEvent()) && playbackStateStatesUtil.isPlaying(mediaEvent.rawData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the session that this one continues had been playing.
     */
    public boolean hasContinuedWithPriorPlayingState(MediaInfo mediaInfo) {
        for (MediaEvent mediaEvent : mediaInfo.getMediaEventHistory()) {
            if (CONTINUED.equals(mediaEvent.getEvent()) && mediaEvent.getData().optBoolean("had_playback_state_playing")) {
                return true;
            }
        }
        return false;
    }
}
