/*
 * Holds the fixed text used by the media code: log messages, status tags and crediting outcome
 * labels, plus one title pattern. Every value is a public final instance field, so callers reach
 * them through the shared instance or a fresh one. Some messages are built by joining other
 * constants, so editing a base string also changes the messages built from it.
 */
package nielsen.metersdk.meters.media.config;

import nielsen.metersdk.localvpn.parser.Regex;

public class MediaAppConfigurationStrings
{
    /**
     * Both PIP and PICTURE_IN_PICTURE are lower case with no spaces or hyphens.
     */
    public final String PIP = "pip";

    public final String PICTURE_IN_PICTURE = "pictureinpicture";

    public final String HANDLE_END_TIME = "handleEndTime";

    /**
     * This starts with HANDLE_END_TIME, so renaming that constant changes this message's prefix
     * too.
     */
    public final String HANDLE_END_TIME_ATTEMPTING_TO_SET_END_TIME_THAT_WAS_BEFORE_START_TIME = this.HANDLE_END_TIME + " - Attempting to set end time that is before start time?";

    public final String HANDLE_MEDIA_INFO = "handleMediaInfo - MediaInfo: ";

    /**
     * INCOMPLETE_ holds "incomplete: " for joining with more text. It is a different value from
     * INCOMPLETE, which holds "(incomplete)".
     */
    public final String INCOMPLETE_ = "incomplete: ";

    public final String HANDLE_MEDIA_INFO_AS_EVENT = "handleMediaInfo - MediaInfo as Event: ";

    public final String HANDLE_MEDIA_INFO_AS_DELAYED = "MediaInfo Ended, but needs further validation before becoming a credited Get MEDIA event.";

    public final String HANDLE_MEDIA_INFO_DELAYED_AND_EXCLUDED = "handleMediaInfoDelayed - Found MediaInfo that ended, but had duration from another package so excluding.";

    public final String HANDLE_MEDIA_INFO_AS_TOAST = "handleMediaInfo -  MediaInfo as Toast";

    public final String HANDLE_MEDIA_INFO_IGNORING_PACKAGE = "handleMediaInfo -  MediaInfo is ignored based on package: ";

    public final String ANY_PLAYBACK_STATE_MEDIA_EVENT = "anyPlaybackStateMediaEvent: ";

    /**
     * The leading and trailing spaces let this, like FOR_EXISTING and WITHOUT_POSSIBLE_START_TIME,
     * be joined straight onto other text without adding separators.
     */
    public final String DURATION_IDS = " durationIds: ";

    public final String _SKIPPING_HOME_APP = " do not end OutOfApp when MAIN, DEFAULT, HOME package is set";

    public final String HANDLE_END_MEDIA_FROM_FOREGROUND_PACKAGE_CHANGE = "handleEndMediaFromForegroundPackageChange - ";

    /**
     * This is the prefix from HANDLE_END_MEDIA_FROM_FOREGROUND_PACKAGE_CHANGE followed by a fixed
     * sentence, so it follows any edit to that prefix.
     */
    public final String HAD_START_TIME_ = this.HANDLE_END_MEDIA_FROM_FOREGROUND_PACKAGE_CHANGE + "had Existing Start Time - so must add End";

    public final String HANDLE_DELAYED_END_MEDIA_UNABLE_TO_END_WITHOUT_LIKELY_END_TIME = "handleDelayedEndMediaFromForegroundPackageChange - unable to end without likelyEndTime";

    public final String HANDLE_DELAYED_END_MEDIA_UNABLE_TO_END_WITHOUT_REASON = "handleDelayedEndMediaFromForegroundPackageChange - unable to end without reason";

    public final String FOR_EXISTING = " for existing ";

    public final String HANDLE_END_MEDIA_FROM_META_DATA_CHANGE = "handleEndMediaFromMetaDataChange - May not end OutOfApp App on MetaData change: ";

    public final String EPISODE_WAS_THE_SAME = "episodeName was the same: ";

    public final String EPISODE_WAS_NULL = "episodeName was null";

    public final String THE_EPISODE_WAS_NOT_NULL_OR_EMPTY_BUT_NEW_METADATA_IS_EMPTY = "The episode name was not empty or null, but new metadata says it is empty. So end current mediaInfo.";

    public final String THE_EPISODE_CHANGED_AND_WAS_NON_NULL_AT_SOME_POINT = "The episode name changed and was non null at some point. So end current mediaInfo.";

    public final String THE_EPISODE_CHANGED = "The episode name changed. So end current mediaInfo.";

    public final String THE_EPISODE_CHANGED_FROM_NULL = "The episode name changed from null. So end current mediaInfo.";

    public final String THE_EPISODE_CHANGED_TO_NULL = "The episode name changed to null. So end current mediaInfo.";

    public final String NULL_TO_NULL = "The episode name changed from null to null. So end current mediaInfo.";

    public final String CONTINUE_WITH_MEDIAINFO_THAT_DID_NOT_START_BEFORE_TITLE_CHANGE = "Continue with MediaInfo that did not start before the title changed";

    public final String ON_STATUS_BAR_NOTIFICATION_FOUND_TRANSPORT_NOTIFICATION_REMOVED = "onStatusBarNotification - found TransportNotification removed";

    public final String ON_STATUS_BAR_NOTIFICATION_FOUND_TRANSPORT_NOTIFICATION = "onStatusBarNotification - found TransportNotification";

    public final String USING_MEDIA_EVENT_HISTORY_TO_DETERMINE_CONTENT_TYPE = "setContentType - Using MediaEvent history to determine the contentType: ";

    public final String USING_DEFAULT_CONTENT_TYPE = "setContentType - Using MediaAppConfiguration default contentType: ";

    public final String HANDLE_DELAYED_END_MEDIA_FROM_FOREGROUND = "handleDelayedEndMediaFromForegroundPackageChange: ";

    public final String IS_PIP_ENABLED = "isPiPEnabledAppAndAtHome - ";

    public final String IS_TRANSPORT_NOTIFICATION_ENABLED = "isTransportNotificationInUseAndAppAtHome - ";

    /**
     * The pattern matches a season and episode marker with a trailing space, such as "S2:E10 "
     * inside "S2:E10 Pilot". The whole marker, space included, is one capture group. The pattern
     * needs a capital S and E with digits on both sides of the colon.
     */
    public final Regex TITLE_REGEX = new Regex( "(S[0-9]+:E[0-9]+ )" );

    public final String RECOVERY_END_TIME = "recovery_end_time";

    public final String WITHOUT_POSSIBLE_START_TIME = " MediaInfo without possible start time and id: ";

    public final String HANDLE_RECOVERY_END_UNABLE_TO_DEFINE_END_TIME = "handleRecoveryEnd - no end time to work with so using the current time";

    public final String CONTINUE_MEDIA_INFO_FROM_COMPLETED = "continueMediaInfo - from completed";

    public final String HANDLE_MEDIA_INFO_CLEARLY_CONTINUED_METADATA = "handleMediaInfo - clearing continued metadata/episode_name/season/episode_number - since it does not qualify";

    public final String HANDLE_MEDIA_INFO_CONTINUE = "handleMediaInfo - continue metadata for continued media since we have episode";

    public final String HANDLE_MEDIA_INFO_CONTINUE_WITH_PLAYBACK_STATE = "handleMediaInfo - continue metadata for continued media since we have PlaybackState MediaEvent";

    public final String CONTINUE_APP_THAT_IS_STILL_IN_A_RESUME_STATE = "continue - App is still in onResume state";

    public final String CONTINUE_ON_OUT_OF_APP = "continue - possible onOutOfApp";

    /**
     * The joined literals give "continue - unfinished GAIN AudioPlaybackConfiguration without loss
     * but valid for the app".
     */
    public final String CONTINUE_APP_THAT_HAS_UNUSED_GAIN_AUDIO_CONFIGURATION_WITHOUT_LOSS = "continue - unfinished " + "GAIN" + " AudioPlaybackConfiguration" + " without loss but valid for the app";

    public final String CONTINUE_APP_THAT_HAD_KEEP = "continue - keep";

    public final String ALREADY_HAS_DURATION = "NGMRunnable: on handleEndTimeNow - already has duration: ";

    public final String ADDING_DURATION = "NGMRunnable: on handleEndTimeNow - adding duration: ";

    public final String IS_MEDIA_INFO_VALID_EXCLUDED = "isMediaInfoValid - Excluded since MediaInfo did not end with LOSS AudioPlaybackConfiguration MediaEvent ending";

    public final String IS_MEDIA_INFO_VALID_EXCLUDED_ENDED_BEFORE = "isMediaInfoValid - Excluded since MediaInfo did end before next package came to foreground: ";

    public final String DID_NOT_PROCESS = "Did not process dangling MediaInfo without any kind of suspected startTime for: ";

    /**
     * The parenthesised values from DELAYED through STORING_ZERO_DURATION form one group of short
     * status tags. HANDLE_MEDIA_INFO_DELAYED_AS_EVENT is not one of them.
     */
    public final String DELAYED = "(delayed)";

    public final String DELAYING = "(delaying)";

    public final String EXCLUDED = "(excluded)";

    public final String EXCLUDED_BY_DUPLICATE_CREDITING_ERROR = "(excluded by error)";

    public final String FINISHED = "(finished)";

    public final String INCOMPLETE = "(incomplete)";

    public final String STORING = "(storing)";

    public final String STORING_ZERO_DURATION = "(storing_zero_duration)";

    public final String HANDLE_MEDIA_INFO_DELAYED_AS_EVENT = "handleMediaInfoDelayed - MediaInfo: ";

    /**
     * These lower-case snake_case values, from CREDITED to WAS_USED_FOR_DURATION, are a separate
     * group of outcome labels, distinct from the parenthesised tags above.
     */
    public final String CREDITED = "credited";

    public final String CREDITING_ERROR = "crediting_error";

    public final String REMOVED_AND_WAS_NOT_USED = "removed_and_was_not_used";

    public final String REMOVED_AND_WAS_NOT_IN_DURATION = "removed_and_was_not_in_duration";

    public final String REMOVED_AND_WAS_NOT_STORED_YET = "removed_and_was_not_stored_yet";

    public final String REMOVED_AND_WAS_USED = "removed_and_was_used";

    public final String WAS_NOT_USED_FOR_CREDITING = "was_not_used_for_crediting";

    public final String WAS_USED_FOR_DURATION = "was_used_for_duration";

    /**
     * Declared after the instance fields, but all strings are set whenever any instance is
     * constructed, so getInstance always returns a filled object.
     */
    private static final MediaAppConfigurationStrings instance = new MediaAppConfigurationStrings();

    public static MediaAppConfigurationStrings getInstance()
    {
        return MediaAppConfigurationStrings.instance;
    }

    /**
     * Public, so extra copies with identical values can be made alongside the shared instance.
     */
    public MediaAppConfigurationStrings() {

    }
}
