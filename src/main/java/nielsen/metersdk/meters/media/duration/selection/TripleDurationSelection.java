/*
 * Picks a duration from three calculators (audio, media session state and a mixed one) by a fixed
 * order of preference and stores it on a MediaInfo. Each entry point runs the calculators in the
 * order mixed, session, audio, records each result array as an event, and records the MediaInfo's
 * likely duration when it is positive. It then reads three configured indexes and a playback-state
 * flag and takes the first candidate that passes its checks, logging it as a DURATION event with
 * the media id before calling setDuration; if none passes, -1 is stored. updateInvalid measures up
 * to relativeTime, while update measures up to the end time and adds the end-minus-start span as a
 * final candidate.
 */
package nielsen.metersdk.meters.media.duration.selection;

import android.content.Context;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.meters.media.duration.DurationCalculator;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripleDurationSelection extends DurationSelection {
    /**
     * Positions in durationCalculatorArray, so the array must hold at least three calculators.
     */
    private final int AUDIO_DURATION_INDEX = 0, MEDIA_SESSION_DURATION_INDEX = 1, MIXED_DURATION_INDEX = 2;

    public TripleDurationSelection(DurationCalculator[] durationCalculatorArray) {
        super(durationCalculatorArray);
    }

    @Override
    public void updateInvalid(Context context, MediaInfo mediaInfo, boolean isDebugActive, long relativeTime, StringBuilder tempString) throws Exception {
        long startTime = mediaInfo.getStartTime();

        // No end time is used here, so possible_duration is logged as the "-1" marker rather than
        // a span.
        JSONObject possibleDurationJsonObject = new JSONObject();
        possibleDurationJsonObject.put("possible_duration", INVALID_DURATION);
        MediaEvent possibleDurationMediaEvent = new MediaEvent("possible_duration", possibleDurationJsonObject, relativeTime);
        mediaInfo.add(context, possibleDurationMediaEvent, tempString);

        // The window ends at relativeTime, which also timestamps every event this method adds.
        long[] mixedDuration = durationCalculatorArray[MIXED_DURATION_INDEX].getDuration(context, startTime, relativeTime, mediaInfo, relativeTime, tempString);
        String[] mixedDurationString = new String[mixedDuration.length];

        JSONObject mixedDurationJsonObject = new JSONObject();
        JSONArray mixedDurationJsonArray = new JSONArray();
        mixedDurationJsonObject.put("mixed_duration_", mixedDurationJsonArray);
        for (int i = 0; i < mixedDuration.length; i++) {
            mixedDurationString[i] = Long.toString(mixedDuration[i]);
            mixedDurationJsonArray.put(mixedDuration[i]);
        }
        MediaEvent mixedDurationMediaEvent = new MediaEvent("mixed_duration_", mixedDurationJsonObject, relativeTime);
        mediaInfo.add(context, mixedDurationMediaEvent, tempString);

        // Session state results are measured over the same window and logged in full, zero and
        // negative entries included.
        long[] mediaSessionDuration = durationCalculatorArray[MEDIA_SESSION_DURATION_INDEX].getDuration(context, startTime, relativeTime, mediaInfo, relativeTime, tempString);
        String[] mediaSessionDurationString = new String[mediaSessionDuration.length];

        JSONObject mediaSessionDurationJsonObject = new JSONObject();
        JSONArray mediaSessionDurationJsonArray = new JSONArray();
        mediaSessionDurationJsonObject.put("state_duration_", mediaSessionDurationJsonArray);
        for (int i = 0; i < mediaSessionDuration.length; i++) {
            mediaSessionDurationString[i] = Long.toString(mediaSessionDuration[i]);
            mediaSessionDurationJsonArray.put(mediaSessionDuration[i]);
        }
        MediaEvent mediaSessionDurationMediaEvent = new MediaEvent("state_duration_", mediaSessionDurationJsonObject, relativeTime);
        mediaInfo.add(context, mediaSessionDurationMediaEvent, tempString);

        long[] audioDuration = durationCalculatorArray[AUDIO_DURATION_INDEX].getDuration(context, startTime, relativeTime, mediaInfo, relativeTime, tempString);
        String[] audioDurationString = new String[audioDuration.length];

        JSONObject audioDurationJsonObject = new JSONObject();
        JSONArray audioDurationJsonArray = new JSONArray();
        audioDurationJsonObject.put("audio_duration_", audioDurationJsonArray);
        // Only positive audio values are logged; a slot for zero or a negative value keeps a null
        // string, which the audio branch never reads because it needs the value to exceed
        // MINIMUM_DURATION.
        for (int i = 0; i < audioDuration.length; i++) {
            if (audioDuration[i] > 0) {
                audioDurationString[i] = Long.toString(audioDuration[i]);
                audioDurationJsonArray.put(audioDuration[i]);
            }
        }
        MediaEvent audioDurationMediaEvent = new MediaEvent("audio_duration_", audioDurationJsonObject, relativeTime);
        mediaInfo.add(context, audioDurationMediaEvent, tempString);

        // The likely duration comes from MediaInfo rather than a calculator; it is logged only
        // when positive but is still weighed as a candidate below.
        long likelyDuration = mediaInfo.getLikelyDuration(context);
        String likelyDurationString = Long.toString(likelyDuration);
        if (likelyDuration > 0) {
            JSONObject likelyDurationJsonObject = new JSONObject();
            likelyDurationJsonObject.put(mediaInfoStrings.DURATION, likelyDuration);
            MediaEvent likelyDurationMediaEvent = new MediaEvent("likely_duration", likelyDurationJsonObject, relativeTime);
            mediaInfo.add(context, likelyDurationMediaEvent, tempString);
        }

        // Ids are ordered: mixed, session state, audio
        int[] durationIds = MeterSdk.getMediaAppConfigurationsThrow().getDurationId(mediaInfo, tempString);

        // Each id indexes the matching result array, so every id must be a valid index for its
        // array or the checks below throw; the flag gates only the mixed and session branches, so
        // audio and likely can still win without playback state events.
        boolean anyPlaybackStateMediaEvent = mediaEventHistoryUtil.isAnyPlaybackStateEvent(mediaInfo);

        // The flag is embedded in the debug key, e.g. "anyPlaybackStateMediaEvent: true
        // durationIds: ", with the three ids as the array value.
        tempString.delete(0, tempString.length());
        tempString.append("anyPlaybackStateMediaEvent: ");
        tempString.append(anyPlaybackStateMediaEvent);
        tempString.append(" durationIds: ");
        String durationIdKey = tempString.toString();

        JSONObject durationIdJsonObject = new JSONObject();
        JSONArray durationIdJsonArray = new JSONArray();
        durationIdJsonObject.put(durationIdKey, durationIdJsonArray);
        // Exactly the first three ids are logged, so a shorter id array throws here.
        for (int i = 0; i < 3; i++) {
            durationIdJsonArray.put(durationIds[i]);
        }
        MediaEvent durationIdMediaEvent = new MediaEvent("duration_info", durationIdJsonObject, relativeTime);
        mediaInfo.add(context, durationIdMediaEvent, tempString);

        // Mixed wins if playback state events exist, its value exceeds MINIMUM_DURATION, and it is
        // not below a session or audio value read at the same index. E.g. ids {1,1,1}, mixed 5000,
        // session 4000, audio 6000: mixed fails as 5000 < 6000, session fails as 4000 < 6000, and
        // audio 6000 is chosen by the third branch.
        if (anyPlaybackStateMediaEvent && mixedDuration[durationIds[0]] > MINIMUM_DURATION &&
                (durationIds[0] != durationIds[1] || mixedDuration[durationIds[0]] >= mediaSessionDuration[durationIds[1]]) &&
                (durationIds[0] != durationIds[2] || mixedDuration[durationIds[0]] >= audioDuration[durationIds[2]])) {
            JSONObject mixedDurationJsonObject2 = new JSONObject();
            // Each winning branch records its source under its own key plus the media id, always
            // under the DURATION event name, so the log shows which candidate was picked.
            mixedDurationJsonObject2.put("mixed_duration_", mixedDuration[durationIds[0]]);
            mixedDurationJsonObject2.put("id", mediaInfo.getId());
            String duration = mediaInfoStrings.DURATION;
            MediaEvent mixedDurationMediaEvent2 = new MediaEvent(duration, mixedDurationJsonObject2, relativeTime);
            mediaInfo.add(context, mixedDurationMediaEvent2, tempString);
            // Value and string come from the same index of the mixed arrays, so the stored number
            // and text match.
            mediaInfo.setDuration(context, mixedDuration[durationIds[0]], mixedDurationString[durationIds[0]], tempString);
        } else if (anyPlaybackStateMediaEvent && mediaSessionDuration[durationIds[1]] > MINIMUM_DURATION && durationIds[0] == durationIds[1] &&
                (durationIds[1] != durationIds[2] || mediaSessionDuration[durationIds[1]] >= audioDuration[durationIds[2]])) {
            // Reached only when mixed fails; session also needs playback state events, a value
            // above MINIMUM_DURATION, the same index as mixed, and must not be below an audio
            // value at its index.
            JSONObject mediaSessionDurationJsonObject2 = new JSONObject();
            mediaSessionDurationJsonObject2.put("state_duration_", mediaSessionDuration[durationIds[1]]);
            mediaSessionDurationJsonObject2.put("id", mediaInfo.getId());
            String duration2 = mediaInfoStrings.DURATION;
            MediaEvent mediaSessionDurationMediaEvent2 = new MediaEvent(duration2, mediaSessionDurationJsonObject2, relativeTime);
            mediaInfo.add(context, mediaSessionDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, mediaSessionDuration[durationIds[1]], mediaSessionDurationString[durationIds[1]], tempString);
        } else if (audioDuration[durationIds[2]] > MINIMUM_DURATION && durationIds[0] == durationIds[2] && durationIds[1] == durationIds[2]) {
            JSONObject audioDurationJsonObject2 = new JSONObject();
            audioDurationJsonObject2.put("audio_duration_", audioDuration[durationIds[2]]);
            audioDurationJsonObject2.put("id", mediaInfo.getId());
            String duration3 = mediaInfoStrings.DURATION;
            MediaEvent audioDurationMediaEvent2 = new MediaEvent(duration3, audioDurationJsonObject2, relativeTime);
            mediaInfo.add(context, audioDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, audioDuration[durationIds[2]], audioDurationString[durationIds[1]], tempString);
        } else if (likelyDuration > MINIMUM_DURATION && durationIds[0] == durationIds[1] && durationIds[0] == durationIds[2]) {
            JSONObject likelyDurationJsonObject2 = new JSONObject();
            likelyDurationJsonObject2.put("likely_duration", likelyDuration);
            likelyDurationJsonObject2.put("id", mediaInfo.getId());
            String duration4 = mediaInfoStrings.DURATION;
            MediaEvent likelyDurationMediaEvent2 = new MediaEvent(duration4, likelyDurationJsonObject2, relativeTime);
            mediaInfo.add(context, likelyDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, likelyDuration, likelyDurationString, tempString);
        } else {
            // Invalid duration
            mediaInfo.setDuration(context, -1L, INVALID_DURATION, tempString);
        }
    }

    @Override
    public void update(Context context, MediaInfo mediaInfo, boolean isDebugActive, long relativeTime, StringBuilder tempString) throws Exception {
        long startTime = mediaInfo.getStartTime();

        // Raw span from start to end, logged as possible_duration and tried last before -1; e.g.
        // start 1000 and end 9000 give 8000.
        long totalDuration = mediaInfo.getEndTime() - startTime;
        String totalDurationString = Long.toString(totalDuration);

        JSONObject possibleDurationJsonObject = new JSONObject();
        possibleDurationJsonObject.put("possible_duration", totalDuration);
        MediaEvent possibleDurationMediaEvent = new MediaEvent("possible_duration", possibleDurationJsonObject, relativeTime);
        mediaInfo.add(context, possibleDurationMediaEvent, tempString);

        // Unlike updateInvalid, all three calculators measure up to getEndTime().
        long[] mixedDuration = durationCalculatorArray[MIXED_DURATION_INDEX].getDuration(context, startTime, mediaInfo.getEndTime(), mediaInfo, relativeTime, tempString);
        String[] mixedDurationString = new String[mixedDuration.length];

        JSONObject mixedDurationJsonObject = new JSONObject();
        JSONArray mixedDurationJsonArray = new JSONArray();
        mixedDurationJsonObject.put("mixed_duration_", mixedDurationJsonArray);
        for (int i = 0; i < mixedDuration.length; i++) {
            mixedDurationString[i] = Long.toString(mixedDuration[i]);
            mixedDurationJsonArray.put(mixedDuration[i]);
        }
        MediaEvent mixedDurationMediaEvent = new MediaEvent("mixed_duration_", mixedDurationJsonObject, relativeTime);
        mediaInfo.add(context, mixedDurationMediaEvent, tempString);

        long[] mediaSessionDuration = durationCalculatorArray[MEDIA_SESSION_DURATION_INDEX].getDuration(context, startTime, mediaInfo.getEndTime(), mediaInfo, relativeTime, tempString);
        String[] mediaSessionDurationString = new String[mediaSessionDuration.length];

        JSONObject mediaSessionDurationJsonObject = new JSONObject();
        JSONArray mediaSessionDurationJsonArray = new JSONArray();
        mediaSessionDurationJsonObject.put("state_duration_", mediaSessionDurationJsonArray);
        for (int i = 0; i < mediaSessionDuration.length; i++) {
            mediaSessionDurationString[i] = Long.toString(mediaSessionDuration[i]);
            mediaSessionDurationJsonArray.put(mediaSessionDuration[i]);
        }
        MediaEvent mediaSessionDurationMediaEvent = new MediaEvent("state_duration_", mediaSessionDurationJsonObject, relativeTime);
        mediaInfo.add(context, mediaSessionDurationMediaEvent, tempString);

        long[] audioDuration = durationCalculatorArray[AUDIO_DURATION_INDEX].getDuration(context, startTime, mediaInfo.getEndTime(), mediaInfo, relativeTime, tempString);
        String[] audioDurationString = new String[audioDuration.length];

        JSONObject audioDurationJsonObject = new JSONObject();
        JSONArray audioDurationJsonArray = new JSONArray();
        audioDurationJsonObject.put("audio_duration_", audioDurationJsonArray);
        // Audio values are logged and turned into strings whatever their sign here, unlike
        // updateInvalid.
        for (int i = 0; i < audioDuration.length; i++) {
            audioDurationString[i] = Long.toString(audioDuration[i]);
            audioDurationJsonArray.put(audioDuration[i]);
        }
        MediaEvent audioDurationMediaEvent = new MediaEvent("audio_duration_", audioDurationJsonObject, relativeTime);
        mediaInfo.add(context, audioDurationMediaEvent, tempString);

        long likelyDuration = mediaInfo.getLikelyDuration(context);
        String likelyDurationString = Long.toString(likelyDuration);
        if (likelyDuration > 0) {
            JSONObject likelyDurationJsonObject = new JSONObject();
            // The likely event uses the "likely_duration" key here, whereas updateInvalid uses the
            // DURATION string as key.
            likelyDurationJsonObject.put("likely_duration", likelyDuration);
            MediaEvent likelyDurationMediaEvent = new MediaEvent("likely_duration", likelyDurationJsonObject, relativeTime);
            mediaInfo.add(context, likelyDurationMediaEvent, tempString);
        }

        // Ids are ordered: mixed, session state, audio
        int[] durationIds = MeterSdk.getMediaAppConfigurationsThrow().getDurationId(mediaInfo, tempString);

        // As in updateInvalid, the flag gates only the mixed and session branches.
        boolean anyPlaybackStateMediaEvent = mediaEventHistoryUtil.isAnyPlaybackStateEvent(mediaInfo);

        tempString.delete(0, tempString.length());
        tempString.append("anyPlaybackStateMediaEvent: ");
        tempString.append(anyPlaybackStateMediaEvent);
        tempString.append(" durationIds: ");
        String durationIdKey = tempString.toString();

        JSONObject durationIdJsonObject = new JSONObject();
        JSONArray durationIdJsonArray = new JSONArray();
        durationIdJsonObject.put(durationIdKey, durationIdJsonArray);
        for (int i = 0; i < 3; i++) {
            durationIdJsonArray.put(durationIds[i]);
        }
        MediaEvent durationIdMediaEvent = new MediaEvent("duration_info", durationIdJsonObject, relativeTime);
        mediaInfo.add(context, durationIdMediaEvent, tempString);

        // Same cascade as updateInvalid, plus the span branch at the end; every branch after mixed
        // needs at least the mixed and session ids to match, so differing ids leave only mixed or
        // -1.
        if (anyPlaybackStateMediaEvent && mixedDuration[durationIds[0]] > MINIMUM_DURATION &&
                (durationIds[0] != durationIds[1] || mixedDuration[durationIds[0]] >= mediaSessionDuration[durationIds[1]]) &&
                (durationIds[0] != durationIds[2] || mixedDuration[durationIds[0]] >= audioDuration[durationIds[2]])) {
            JSONObject mixedDurationJsonObject2 = new JSONObject();
            mixedDurationJsonObject2.put("mixed_duration_", mixedDuration[durationIds[0]]);
            mixedDurationJsonObject2.put("id", mediaInfo.getId());
            String duration = mediaInfoStrings.DURATION;
            MediaEvent mixedDurationMediaEvent2 = new MediaEvent(duration, mixedDurationJsonObject2, relativeTime);
            mediaInfo.add(context, mixedDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, mixedDuration[durationIds[0]], mixedDurationString[durationIds[0]], tempString);
        } else if (anyPlaybackStateMediaEvent && mediaSessionDuration[durationIds[1]] > MINIMUM_DURATION && durationIds[0] == durationIds[1] &&
                (durationIds[1] != durationIds[2] || mediaSessionDuration[durationIds[1]] >= audioDuration[durationIds[2]])) {
            JSONObject mediaSessionDurationJsonObject2 = new JSONObject();
            mediaSessionDurationJsonObject2.put("state_duration_", mediaSessionDuration[durationIds[1]]);
            mediaSessionDurationJsonObject2.put("id", mediaInfo.getId());
            String duration2 = mediaInfoStrings.DURATION;
            MediaEvent mediaSessionDurationMediaEvent2 = new MediaEvent(duration2, mediaSessionDurationJsonObject2, relativeTime);
            mediaInfo.add(context, mediaSessionDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, mediaSessionDuration[durationIds[1]], mediaSessionDurationString[durationIds[1]], tempString);
        } else if (audioDuration[durationIds[2]] > MINIMUM_DURATION && durationIds[0] == durationIds[2] && durationIds[1] == durationIds[2]) {
            JSONObject audioDurationJsonObject2 = new JSONObject();
            audioDurationJsonObject2.put("audio_duration_", audioDuration[durationIds[2]]);
            audioDurationJsonObject2.put("id", mediaInfo.getId());
            String duration3 = mediaInfoStrings.DURATION;
            MediaEvent audioDurationMediaEvent2 = new MediaEvent(duration3, audioDurationJsonObject2, relativeTime);
            mediaInfo.add(context, audioDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, audioDuration[durationIds[2]], audioDurationString[durationIds[1]], tempString);
        } else if (likelyDuration > MINIMUM_DURATION && durationIds[0] == durationIds[1] && durationIds[0] == durationIds[2]) {
            JSONObject likelyDurationJsonObject2 = new JSONObject();
            likelyDurationJsonObject2.put("likely_duration", likelyDuration);
            likelyDurationJsonObject2.put("id", mediaInfo.getId());
            String duration4 = mediaInfoStrings.DURATION;
            MediaEvent likelyDurationMediaEvent2 = new MediaEvent(duration4, likelyDurationJsonObject2, relativeTime);
            mediaInfo.add(context, likelyDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, likelyDuration, likelyDurationString, tempString);
        } else if (totalDuration > MINIMUM_DURATION && durationIds[0] == durationIds[1] && durationIds[0] == durationIds[2]) {
            JSONObject possibleDurationJsonObject3 = new JSONObject();
            possibleDurationJsonObject3.put(mediaInfoStrings.DURATION, totalDuration);
            possibleDurationJsonObject3.put("id", mediaInfo.getId());
            String duration5 = mediaInfoStrings.DURATION;
            MediaEvent possibleDurationMediaEvent2 = new MediaEvent(duration5, possibleDurationJsonObject3, relativeTime);
            mediaInfo.add(context, possibleDurationMediaEvent2, tempString);
            mediaInfo.setDuration(context, totalDuration, totalDurationString, tempString);
        } else {
            // Invalid duration
            mediaInfo.setDuration(context, -1L, INVALID_DURATION, tempString);
        }
    }
}
