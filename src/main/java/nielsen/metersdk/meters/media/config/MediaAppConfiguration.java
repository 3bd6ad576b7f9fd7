package nielsen.metersdk.meters.media.config;

import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.MediaEventHistoryUtil;
import nielsen.metersdk.meters.media.advertisement.AdvertDetector;
import nielsen.metersdk.meters.media.audio.AudioMediaAppConfiguration;
import nielsen.metersdk.meters.media.duration.selection.DurationSelection;
import nielsen.metersdk.meters.media.metadata.MetadataMediaAppConfiguration;
import nielsen.metersdk.meters.media.validation.MediaValidator;
import nielsen.metersdk.models.AppIdentity;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

/**
 * How the media sessions of one app (and its versions) are measured.
 */
public class MediaAppConfiguration {
    private static final String TAG = "NGM:MediaAppConfiguration";

    public final String name;
    public final List<String> versions;
    public final AppIdentity appIdentity;
    public final DurationSelection durationSelection;
    public final MediaValidator mediaValidator;
    public final AdvertDetector advertDetector;
    public final MetadataMediaAppConfiguration metadataMediaAppConfiguration;
    public final AudioMediaAppConfiguration audioMediaAppConfiguration;
    // Picture in picture counts as watching out of the app.
    public final boolean pictureInPicture;
    // "Get URI" events are sent with the event history.
    public final boolean sendGetUris;
    // A continued session keeps the metadata of the one it continues even without an episode.
    public final boolean continueMetadata;
    // Which element of each duration calculator's result is compared.
    public final int durationId;
    // The app's media sessions are not followed.
    public final boolean ignored;

    public MediaAppConfiguration(String name, List<String> versions, AppIdentity appIdentity, DurationSelection durationSelection, MediaValidator mediaValidator, AdvertDetector advertDetector, MetadataMediaAppConfiguration metadataMediaAppConfiguration, AudioMediaAppConfiguration audioMediaAppConfiguration, boolean pictureInPicture, boolean sendGetUris, boolean continueMetadata, int durationId, boolean ignored) {
        this.name = name;
        this.versions = versions;
        this.appIdentity = appIdentity;
        this.durationSelection = durationSelection;
        this.mediaValidator = mediaValidator;
        this.advertDetector = advertDetector;
        this.metadataMediaAppConfiguration = metadataMediaAppConfiguration;
        this.audioMediaAppConfiguration = audioMediaAppConfiguration;
        this.pictureInPicture = pictureInPicture;
        this.sendGetUris = sendGetUris;
        this.continueMetadata = continueMetadata;
        this.durationId = durationId;
        this.ignored = ignored;
    }

    public boolean isValidForDuration(MediaInfo mediaInfo, MediaEvent mediaEvent, StringBuilder sb) {
        return mediaValidator.isValidForDuration(mediaInfo, mediaEvent, sb);
    }

    /**
     * Whether a session that continues mediaInfo takes over its metadata: when it had an episode
     * or had been playing, or when the configuration always continues metadata.
     */
    public boolean onMediaContinued(MediaInfo mediaInfo) {
        MediaAppConfigurationStrings strings = MediaAppConfigurationStrings.getInstance();
        if (mediaInfo.getEpisodeName() != null) {
            FDL.d(TAG, strings.HANDLE_MEDIA_INFO_CONTINUE);
            return true;
        }
        if (MediaEventHistoryUtil.getInstance().isAnyPlaybackStatePlayingEvent(mediaInfo)) {
            FDL.d(TAG, strings.HANDLE_MEDIA_INFO_CONTINUE_WITH_PLAYBACK_STATE);
            return true;
        }
        if (!continueMetadata) {
            FDL.d(TAG, strings.HANDLE_MEDIA_INFO_CLEARLY_CONTINUED_METADATA);
        }
        return continueMetadata;
    }

    /**
     * Whether the continuing session starts where mediaInfo ended, which is so when mediaInfo is
     * kept as a record of its own; otherwise the continuing session starts where mediaInfo started.
     */
    public boolean shouldEndTimeContinue(MediaInfo mediaInfo, List<String> reasons, StringBuilder sb) {
        if (mediaInfo.keep) {
            reasons.add(MediaAppConfigurationStrings.getInstance().CONTINUE_APP_THAT_HAD_KEEP);
        }
        return mediaInfo.keep;
    }
}
