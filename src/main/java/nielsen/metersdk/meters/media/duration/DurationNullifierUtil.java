/*
 * Decides whether a measured media duration is kept or nullified, and records the reasons as lists
 * of "positives" and "negatives" in event JSON. handleDuration first asks the app configuration
 * whether the package is a home or system UI package. It then runs the private rule check, which
 * tests the start and end times against foreground or out-of-app state and then looks in the
 * duration's event history for events that can rescue a failing duration. A kept duration gets the
 * reason lists added to the current event's data. A rejected one adds a separate
 * "duration_not_allowed" event to the MediaInfo and stores a marked copy of the duration string on
 * it. The caller's StringBuilder is passed through to helper calls as a scratch buffer and is
 * overwritten on rejection.
 */
package nielsen.metersdk.meters.media.duration;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.DelayedMediaProcessorBase;
import nielsen.metersdk.meters.media.DelayedMediaProcessorFactory;
import nielsen.metersdk.meters.media.MediaEventHistoryUtil;
import nielsen.metersdk.meters.media.MediaEventStrings;
import nielsen.metersdk.meters.media.validation.MediaValidatorStrings;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;
import nielsen.metersdk.models.MediaInfoStrings;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DurationNullifierUtil {

    private final String TAG = "NGM:DurationNullifierUtil";


    /**
     * Eagerly created singleton; getInstance hands out this one shared object, and the helper
     * singletons below are fetched once, when it is built.
     */
    private static final DurationNullifierUtil instance = new DurationNullifierUtil();
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final JSONUtil jsonUtil = JSONUtil.getInstance();
    private final MediaEventStrings mediaEventStrings = MediaEventStrings.getInstance();
    private final MediaValidatorStrings mediaValidatorStrings = MediaValidatorStrings.getInstance();
    private final MediaInfoStrings mediaInfoStrings = MediaInfoStrings.getInstance();

    private final MediaEventHistoryUtil mediaEventHistoryUtil = MediaEventHistoryUtil.getInstance();
    /**
     * Used only for the final crediting-error check, which can reject a duration that passed every
     * other rule.
     */
    private final DelayedMediaProcessorBase delayedMediaProcessorBase = DelayedMediaProcessorFactory.getInstance();

    /**
     * JSON keys written into event data by handleDuration; NEGATIVES and POSITIVES are written on
     * both the kept and the rejected paths.
     */
    private final String PACKAGE_FOR_DURATION_EXCLUSION = "package_for_duration_exclusion";
    private final String PACKAGE_IS_FOREGROUND_OR_OUT_OF_APP_STATE = "package_is_foreground_or_out_of_app_state";
    private final String NEGATIVES = "negatives";
    private final String POSITIVES = "positives";
    /**
     * Public prefix for MediaInfo.invalidatedDurationAsString, e.g. a duration result "120" is
     * stored as "nullified=120".
     */
    public final String NULLIFIED_DURATION = "nullified=";

    public static DurationNullifierUtil getInstance() {
        return instance;
    }


    /**
     * Handle duration result.
     * Returns true if the duration is kept; otherwise a "duration_not_allowed" event is added
     * and the duration is marked as nullified.
     */

    public boolean handleDuration(Context context, MediaInfo mediaInfo, MediaEvent mediaEvent, String durationResult, long timestamp, StringBuilder sb) throws Exception {
        // Home screen and system UI packages are rejected whatever the rule check or the device
        // capability says.
        boolean isHomeOrSystemPackage = MeterSdk.getMediaAppConfigurationsThrow().isHomeOrSystemUIPackage(mediaInfo.getPackageName());
        List<String> positives = new ArrayList<>();
        List<String> negatives = new ArrayList<>();


        // The rule check runs before the branch so that both paths can write its reason lists,
        // which it fills as a side effect.
        boolean isInForegroundOrOutOfAppStateOrHasPackageSpecificEventUsedInDuration = isInForegroundOrOutOfAppStateOrHasPackageSpecificEventUsedInDuration(mediaInfo, negatives, positives, sb);

        // The duration is kept when the package is not home/system and either the rule check
        // passed or the device cannot run a notification listener service; e.g. a non-system
        // package that fails the rules on a device without that capability is still kept.
        if (isHomeOrSystemPackage == false && (isInForegroundOrOutOfAppStateOrHasPackageSpecificEventUsedInDuration || MeterSdk.isDeviceNotificationListenerServiceCapable(context) == false))
        {
            // put the results into the mediaEvent, which gets sent with this event
            JSONObject data = mediaEvent.getData();
            // The results ride on the caller's event, so they are sent together with it.
            data.put(NEGATIVES, jsonUtil.toJsonArray(negatives));
            data.put(POSITIVES, jsonUtil.toJsonArray(positives));
            return true;
        } else {

            // put the results into a new mediaEvent, which gets sent with this event
            JSONObject data = new JSONObject();
            // The exclusion flag is written only when true, so its absence means the package was
            // not a home or system one.
            if (isHomeOrSystemPackage) {
                data.put(PACKAGE_FOR_DURATION_EXCLUSION, isHomeOrSystemPackage);
            }
            // This block runs only when the rule check failed; when the rejection came solely from
            // a home/system package, the new event holds just the exclusion flag, with no lists
            // and no duration.
            if (isInForegroundOrOutOfAppStateOrHasPackageSpecificEventUsedInDuration == false) {
                data.put(PACKAGE_IS_FOREGROUND_OR_OUT_OF_APP_STATE, isInForegroundOrOutOfAppStateOrHasPackageSpecificEventUsedInDuration);
                data.put(NEGATIVES, jsonUtil.toJsonArray(negatives));
                data.put(POSITIVES, jsonUtil.toJsonArray(positives));

                // put the original duration in the new event
                data.put(mediaInfoStrings.DURATION, durationResult);
            }
            // The rejection is recorded as its own event at the caller's timestamp, added through
            // mediaInfo with the context and scratch buffer.
            MediaEvent newMediaEvent = new MediaEvent("duration_not_allowed", data, timestamp);
            mediaInfo.add(context, newMediaEvent, sb);

            // The shared builder is cleared and reused to build the marker string, so anything the
            // caller left in it is discarded.
            sb.delete(0, sb.length());
            sb.append(NULLIFIED_DURATION);
            sb.append(durationResult);
            mediaInfo.invalidatedDurationAsString = sb.toString();
            // false tells the caller the duration was nullified.
            return false;
        }

    }


    /**
     * result starts true, and each failed boundary check sets it false. Later rescue checks can
     * set it back to true, and the final crediting check can force it to false even after a pass.
     */
    private boolean isInForegroundOrOutOfAppStateOrHasPackageSpecificEventUsedInDuration(MediaInfo mediaInfo, List<String> positives, List<String> negatives, StringBuilder sb) {
        boolean result = true;
        try {

            /////////////////////////////////////////////////////////////////////////
            // first confirm that the start and end times comply with rules

            // check start time
            if (mediaInfo.isForeground(mediaInfo.getStartTime()) || mediaInfo.isOutOfApp(mediaInfo.getStartTime(), sb)) {
                // this is good; do nothing

            } else {
                // A start time counts as valid when the media was in the foreground or out of app
                // at that moment; otherwise the failure is recorded as a string and the result
                // drops to false.
                positives.add("start time was not valid");
                result = false;
            }

            // check end time
            if (mediaInfo.isForeground(mediaInfo.getEndTime()) || mediaInfo.isOutOfApp(mediaInfo.getEndTime(), sb)) {
                // this is good; do nothing

            } else {
                positives.add("end time was not valid");
                result = false;
            }

            // collect the media events used in this duration
            List<MediaEvent> mediaEventHistoryByType = mediaInfo.getDurationMediaEventList();

            // Here result is false exactly when one or both boundary times failed.
            if (result) {
                //just move on
            } else {
                //meaning either end time or start time is not good. So, now let's see
                //if there is a media session specific MediaEvent in this duration

                if (positives.size() == 2) //it has both start and end time not valid

                {
                    //it does not need to check NO_PACKAGE_SPECIFIC_EVENT_USED_IN_DURATION

                    //instead it will check if there are more than one playback state in this duration
                    if (mediaEventHistoryUtil.isAnyMediaSessionSpecificMediaEventWithMoreThanOnePlaybackState(mediaEventHistoryByType, sb)) {
                        // With both times invalid, the only rescue at this stage is a
                        // media-session-specific event that carries more than one playback state.
                        negatives.add(mediaValidatorStrings.PACKAGE_SPECIFIC_EVENT_USED_IN_DURATION_WITH_MORE_THAN_ONE_TYPE_OF_PLAYBACK_STATES);
                        result = true;
                    }
                } else {
                    // With exactly one time invalid, any media-session-specific event in the
                    // duration is enough; otherwise the marker recorded below later blocks the
                    // audio-focus rescue when the start time was the invalid one.
                    if (mediaEventHistoryUtil.isAnyMediaSessionSpecificMediaEvent(mediaEventHistoryByType, sb)) {
                        negatives.add("package specific event used in duration");
                        result = true;
                    } else {
                        positives.add(mediaValidatorStrings.NO_PACKAGE_SPECIFIC_EVENT_USED_IN_DURATION);
                    }
                }
            }

            // last thing to check is whether a PiP end, PiP audio loss or ending audio focus change event exists
            if (result) {
                // this is good; do nothing
            } else {
                // These lookups run only while the duration is still failing; a PiP class end or
                // PiP audio-loss event rescues it outright, tested in that order so at most one
                // negative is added.
                MediaEvent pipClassEndEvent = mediaInfo.getLastMediaEvent(mediaEventStrings.PIP_CLASS_END_EVENT);
                MediaEvent pipAudioLossEvent = mediaInfo.getLastMediaEvent(mediaEventStrings.AUDIO_LOSS_WHILE_IN_PIP);
                MediaEvent endingAudioFocusChangeEvent = mediaEventHistoryUtil.getEndingAudioFocusChangeEvent(mediaInfo, sb);
                MediaEvent usingExistingDurationEvent = mediaInfo.getLastMediaEvent("usingExistingDuration");


                // Which boundary failed is read back from the recorded strings rather than kept in
                // variables.
                boolean isStartTimeGood = positives.contains("start time was not valid") ? false : true;
                boolean isEndTimeGood = positives.contains("end time was not valid") ? false : true;

                boolean isStartAndEndTimeBothNotValid = (isStartTimeGood == false && isEndTimeGood == false) ? true : false;
                // True only when the start time failed and no session-specific event was found.
                boolean hasNoPackageSpecificMediaEventUsedInDuration = (isStartTimeGood == false && positives.contains(mediaValidatorStrings.NO_PACKAGE_SPECIFIC_EVENT_USED_IN_DURATION)) ? true : false;


                if (pipClassEndEvent != null) {
                    negatives.add(mediaEventStrings.PIP_CLASS_END_EVENT);
                    result = true;

                } else if (pipAudioLossEvent != null) {
                    negatives.add(mediaEventStrings.AUDIO_LOSS_WHILE_IN_PIP);
                    result = true;

                } else if (endingAudioFocusChangeEvent != null && usingExistingDurationEvent == null && isStartAndEndTimeBothNotValid == false && hasNoPackageSpecificMediaEventUsedInDuration == false) {
                    // This rescue is blocked by a "usingExistingDuration" event, by both times
                    // failing, and by a failed start with no session-specific event; traced case
                    // by case, it can apply only when the end time alone failed.
                    negatives.add(mediaValidatorStrings.AUDIO_LOSS_ENDING);
                    result = true;

                } else {
                    // Both PiP lookups returned null to reach this branch, so both markers are
                    // always recorded here.
                    if (pipClassEndEvent == null) {
                        positives.add(mediaValidatorStrings.NO_PIP_CLASS_END_EVENT);
                    }
                    if (pipAudioLossEvent == null) {
                        positives.add(mediaValidatorStrings.NO_AUDIO_LOSS_WHILE_IN_PIP);
                    }
                    // The no-audio-loss marker is skipped when both times failed, even if no
                    // focus-change event was found.
                    if (endingAudioFocusChangeEvent == null && usingExistingDurationEvent == null && isStartAndEndTimeBothNotValid == false) {
                        positives.add(mediaValidatorStrings.NO_AUDIO_LOSS_ENDING);
                    }
                }

            }
            // This check runs whatever the earlier outcome, so a crediting error turns even a
            // passing duration into a failure.
            if (delayedMediaProcessorBase.isCreditingError(mediaInfo, mediaEventHistoryByType, false, sb)) {
                positives.add("crediting_error");
                result = false;
            }


        } catch (JSONException e) {
            // Only JSONException is caught; the method then returns result as it stood when the
            // exception was thrown, which is true if no check had failed yet, while other
            // exceptions propagate to handleDuration.
            FDL.e(TAG, "Exception", e);
        }
        return result;
    }

    private void append(List<String> list, StringBuilder sb) {
        for (int i = 0, size = list.size(); i < size; i++) {
            sb.append(list.get(i));
            sb.append(",");
        }
    }
}
