package nielsen.metersdk.meters.media.duration;

import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

/**
 * The duration from the media session's playback states; the events that a continuing session
 * takes over from the one before it (marked as continued audio) resume the count.
 */
public class MediaSession2DurationCalculator extends DurationCalculator {
    private static final String TAG = "NGM:MediaSession2DurationCalculator";

    public MediaSession2DurationCalculator() {
        super(TAG);
    }

    @Override
    public boolean isContinuedStart(MediaInfo mediaInfo, MediaEvent mediaEvent, MediaDurationCalculationState calculationState, StringBuilder sb) {
        return "GAIN AudioPlaybackConfiguration continue".equals(mediaEvent.rawData) && mediaInfo.getMediaAppConfiguration().isValidForDuration(mediaInfo, mediaEvent, sb);
    }
}
