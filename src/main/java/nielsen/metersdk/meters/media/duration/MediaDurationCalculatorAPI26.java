/*
 * Singleton DurationCalculator subclass whose only override decides when a "GAIN" event counts as
 * a continued start.
 */
package nielsen.metersdk.meters.media.duration;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

public class MediaDurationCalculatorAPI26 extends DurationCalculator {
    private static final String TAG = "NMS:MediaDurationCalculatorAPI26";

    /**
     * singleton
     */
    private static final MediaDurationCalculatorAPI26 instance = new MediaDurationCalculatorAPI26();

    public static MediaDurationCalculatorAPI26 getInstance() {
        FDL.d(TAG, TAG);
        return instance;
    }

    private MediaDurationCalculatorAPI26() {
        super(TAG);
    }

    @Override
    public boolean isContinuedStart(MediaInfo mediaInfo, MediaEvent mediaEvent, MediaDurationCalculationState calculationState, StringBuilder sb) {
        boolean result = false;
        if (mediaInfo.simpleMetadata.continued && "GAIN".equals(mediaEvent.rawData)) {
            // Needs the metadata's continued flag, then a start time equal to Long.MAX_VALUE or a
            // Paused state, then app-configuration approval; e.g. a GAIN while Started with a set
            // start time returns false.
            if (((mediaInfo.getStartTime() == Long.MAX_VALUE) || (calculationState == MediaDurationCalculationState.CALCULATION_STATE_Paused)) && mediaInfo.getMediaAppConfiguration().isValidForDuration(mediaInfo, mediaEvent, sb)) {
                result = true;
            }
        }
        return result;
    }

}
