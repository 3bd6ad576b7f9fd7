/*
 * Singleton DurationCalculator subclass with the looser of the two continued-start tests shown.
 */
package nielsen.metersdk.meters.media.duration;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

public class MediaDurationCalculatorAPI8To25 extends DurationCalculator {
    private static final String TAG = "NMS:MediaDurationCalculatorAPI8To25";

    /**
     * singleton
     */
    private static final MediaDurationCalculatorAPI8To25 instance = new MediaDurationCalculatorAPI8To25();

    public static MediaDurationCalculatorAPI8To25 getInstance() {
        FDL.d(TAG, TAG);
        return instance;
    }

    private MediaDurationCalculatorAPI8To25() {
        super(TAG);
    }

    @Override
    public boolean isContinuedStart(MediaInfo mediaInfo, MediaEvent mediaEvent, MediaDurationCalculationState calculationState, StringBuilder sb) {
        // Ignores the continued flag, the start time and the calculation state: any "GAIN" raw
        // data that the app configuration accepts counts, even while Started.
        return "GAIN".equals(mediaEvent.rawData) && mediaInfo.getMediaAppConfiguration().isValidForDuration(mediaInfo, mediaEvent, sb);
    }

}
