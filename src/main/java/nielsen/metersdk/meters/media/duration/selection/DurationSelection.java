/*
 * Base for strategies that pick a media item's duration from an array of calculators and store it
 * on a MediaInfo; both hooks here do nothing, so a subclass supplies the logic. It gives
 * subclasses shared string tables, the MINIMUM_DURATION threshold and the "-1" marker for an
 * invalid duration.
 */
package nielsen.metersdk.meters.media.duration.selection;

import android.content.Context;

import nielsen.metersdk.meters.media.MediaEventHistoryUtil;
import nielsen.metersdk.meters.media.config.MediaAppConfigurationStrings;
import nielsen.metersdk.meters.media.duration.DurationCalculator;
import nielsen.metersdk.models.MediaInfo;
import nielsen.metersdk.models.MediaInfoStrings;

public class DurationSelection {
    protected final MediaInfoStrings mediaInfoStrings = MediaInfoStrings.getInstance();
    protected final MediaEventHistoryUtil mediaEventHistoryUtil = MediaEventHistoryUtil.getInstance();
    protected final MediaAppConfigurationStrings mediaAppConfigurationStrings = MediaAppConfigurationStrings.getInstance();
    protected final int MINIMUM_DURATION = 3000;
    protected final String INVALID_DURATION = Long.toString(-1L);
    /**
     * Calculators are read by position, so each subclass decides what each index means and needs
     * the array to be long enough for the indexes it reads.
     */
    protected final DurationCalculator[] durationCalculatorArray;

    public DurationSelection(DurationCalculator[] durationCalculatorArray) {
        this.durationCalculatorArray = durationCalculatorArray;
    }

    public void updateInvalid(Context context, MediaInfo mediaInfo, boolean isDebugActive, long relativeTime, StringBuilder tempString) throws Exception {
    }

    public void update(Context context, MediaInfo mediaInfo, boolean isDebugActive, long relativeTime, StringBuilder tempString) throws Exception {
    }
}
