package nielsen.metersdk.meters.media.duration;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.session.PlaybackStateStatesUtil;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

/**
 * Computes a media session's duration from its event history between a start and an end time: the
 * time spent playing, which starts at a playing state (or an event that isContinuedStart accepts)
 * and pauses at any other playback state. The result holds that time and the whole span.
 */
public abstract class DurationCalculator {
    protected final String tag;
    protected final PlaybackStateStatesUtil playbackStateStatesUtil = PlaybackStateStatesUtil.getInstance();

    protected DurationCalculator(String tag) {
        this.tag = tag;
    }

    public boolean isContinuedStart(MediaInfo mediaInfo, MediaEvent mediaEvent, MediaDurationCalculationState calculationState, StringBuilder sb) {
        return false;
    }

    public long[] getDuration(Context context, long start, long end, MediaInfo mediaInfo, long relativeTime, StringBuilder sb) throws Exception {
        List<MediaEvent> mediaEvents = new ArrayList<>();
        for (MediaEvent mediaEvent : mediaInfo.getMediaEventHistory()) {
            if (mediaEvent.getTime() >= start && mediaEvent.getTime() <= end) {
                mediaEvents.add(mediaEvent);
            }
        }
        // A continuing session holds the copied history after its own first events.
        Collections.sort(mediaEvents, Comparator.comparingLong(MediaEvent::getTime));
        MediaDurationCalculationState state = MediaDurationCalculationState.CALCULATION_STATE_None;
        long playingSince = start;
        long playing = 0L;
        for (MediaEvent mediaEvent : mediaEvents) {
            boolean running = state == MediaDurationCalculationState.CALCULATION_STATE_Started || state == MediaDurationCalculationState.CALCULATION_STATE_Resumed;
            if (playbackStateStatesUtil.isPlaying(mediaEvent.rawData) || isContinuedStart(mediaInfo, mediaEvent, state, sb)) {
                if (!running) {
                    playingSince = mediaEvent.getTime();
                    state = state == MediaDurationCalculationState.CALCULATION_STATE_None ? MediaDurationCalculationState.CALCULATION_STATE_Started : MediaDurationCalculationState.CALCULATION_STATE_Resumed;
                }
            } else if (playbackStateStatesUtil.isState(mediaEvent.rawData) && running) {
                playing += mediaEvent.getTime() - playingSince;
                state = MediaDurationCalculationState.CALCULATION_STATE_Paused;
            }
        }
        if (state == MediaDurationCalculationState.CALCULATION_STATE_Started || state == MediaDurationCalculationState.CALCULATION_STATE_Resumed) {
            playing += end - playingSince;
        }
        sb.delete(0, sb.length());
        sb.append("getDuration - ");
        mediaInfo.appendIdentifier(sb);
        sb.append(" ").append(MediaDurationCalculationState.CALCULATION_STATE_End).append(" ").append(playing).append(" ").append(end - start);
        FDL.d(tag, sb.toString());
        return new long[]{playing, end - start};
    }
}
