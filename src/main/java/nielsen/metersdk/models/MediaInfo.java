package nielsen.metersdk.models;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.MediaEventHistoryUtil;
import nielsen.metersdk.meters.media.MediaEventStrings;
import nielsen.metersdk.meters.media.MediaMagicNumbers;
import nielsen.metersdk.meters.media.advertisement.Duration;
import nielsen.metersdk.meters.media.audio.AudioFocusStrings;
import nielsen.metersdk.meters.media.audio.attributes.AudioAttributesUtil;
import nielsen.metersdk.meters.media.camera.CameraUtil;
import nielsen.metersdk.meters.media.config.MediaAppConfiguration;
import nielsen.metersdk.meters.media.config.MediaAppConfigurationStrings;
import nielsen.metersdk.meters.media.session.MediaControllerCallBack;
import nielsen.metersdk.meters.media.session.PlaybackStateStatesUtil;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.MeterSdkParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One media session for one package, keyed by id. It holds the event history, start and end times,
 * metadata, and picture-in-picture and transport-notification histories. Each change is mirrored
 * into the recovery tables under the same id, so a session can be rebuilt after a restart.
 */
public class MediaInfo
{
    public static final String TAG;
    private static final String TAG_;
    private static final boolean DEBUG2;
    
    static {
        TAG = "NGM:MediaInfo";
        TAG_ = "NGM:MediaInfo - package_name=";
        // Verbose per-entry logging in the PiP and transport lookups runs only when this flag is
        // set.
        DEBUG2 = FDL.DIAGNOSTIC();
    }
    
    private final BooleanUtil booleanUtil;
    private final CommonStrings commonStrings;
    private final CommonSeps commonSeps;
    private final AudioAttributesUtil audioAttributesUtil;
    private final MediaMagicNumbers mediaMagicNumbers;
    private final MediaInfoStrings mediaInfoStrings;
    private final MediaEventStrings mediaEventStrings;
    private final AudioFocusStrings audioFocusStrings;
    private final MediaAppConfigurationStrings mediaAppConfigurationStrings;
    public final Map<String, String> otherMetadataMap;
    private final Map<String, String> tempOtherMetaDataMap;
    private final List<MediaEvent> mediaEventHistory;
    private final List<MediaEvent> advertMediaEventList;
    private final List<MediaEvent> normalContentMediaEventList;
    private final List<MediaEvent> durationMediaEventList;
    private final List<Duration> durationList;
    private final List<Long> likelyEndTimeList;
    private final List<Long> likelyStartTimeList;
    private final List<Long> pipTimeList;
    private final List<String> pipStateList;
    private final List<Long> transportTimeList;
    private final List<String> transportStateList;
    private boolean continuePip;
    public final SimpleMetadata simpleMetadata;
    private JSONObject outOfAppSummaryJsonObject;
    private long startTime;
    private long endTime;
    private int lastPlaybackState;
    private String lastPlaybackStateAsString;
    private long lastPosition;
    private boolean changed;
    public boolean recovery;
    public boolean onMetadataEnd;
    public boolean onActiveSession;
    public final SimpleMetadata tempSimpleMetadata;
    private int id;
    private String packageName;
    private String type;
    private String user;
    private String contentType;
    private long duration;
    private String durationAsString;
    public String invalidatedDurationAsString;
    private String totalDuration;
    public String video_url;
    private String show;
    private boolean camera;
    private MediaAppConfiguration mediaAppConfiguration;
    private String endTimeAsString;
    private MediaEvent startMediaEvent;
    private MediaEvent endMediaEvent;
    public SimpleAppUsage simpleAppUsage;
    private long pipDurationTotal;
    private long transportNotificationDurationTotal;
    private MediaControllerCallBack mediaControllerCallBack;
    public boolean incomplete;
    public String exceptionAsString;
    public boolean keep;
    
    /**
     * Leaves packageName, id, mediaAppConfiguration and simpleAppUsage unset. Methods that read
     * them, such as isOutOfApp, isForeground and toString, need the full constructor first.
     */
    public MediaInfo() {
        this.booleanUtil = BooleanUtil.getInstance();
        this.commonStrings = CommonStrings.getInstance();
        this.commonSeps = CommonSeps.getInstance();
        this.audioAttributesUtil = AudioAttributesUtil.getInstance();
        this.mediaMagicNumbers = MediaMagicNumbers.getInstance();
        this.mediaInfoStrings = MediaInfoStrings.getInstance();
        this.mediaEventStrings = MediaEventStrings.getInstance();
        this.audioFocusStrings = AudioFocusStrings.getInstance();
        this.mediaAppConfigurationStrings = MediaAppConfigurationStrings.getInstance();
        this.otherMetadataMap = new HashMap<String, String>();
        this.tempOtherMetaDataMap = new HashMap<String, String>();
        this.mediaEventHistory = new ArrayList<MediaEvent>();
        this.advertMediaEventList = new ArrayList<MediaEvent>();
        this.normalContentMediaEventList = new ArrayList<MediaEvent>();
        this.durationMediaEventList = new ArrayList<MediaEvent>();
        this.durationList = new ArrayList<Duration>();
        this.likelyEndTimeList = new ArrayList<Long>();
        this.likelyStartTimeList = new ArrayList<Long>();
        this.pipTimeList = new ArrayList<Long>();
        this.pipStateList = new ArrayList<String>();
        this.transportTimeList = new ArrayList<Long>();
        this.transportStateList = new ArrayList<String>();
        this.continuePip = true;
        this.simpleMetadata = new SimpleMetadata();
        this.outOfAppSummaryJsonObject = this.mediaEventStrings.EMPTY_JSON;
        // Long.MAX_VALUE means "not set yet"; continueMediaInfo and getLastEventTime test for it.
        this.startTime = Long.MAX_VALUE;
        this.endTime = Long.MAX_VALUE;
        this.lastPlaybackState = 7;
        this.lastPlaybackStateAsString = null;
        this.lastPosition = -1L;
        this.changed = false;
        this.recovery = false;
        this.onMetadataEnd = false;
        this.onActiveSession = false;
        this.tempSimpleMetadata = new SimpleMetadata();
        FDL.d(MediaInfo.TAG, "NGM:MediaInfo");
    }
    
    /**
     * Does not insert the "media_measurement_existing" row. That row must already exist, because
     * the setters only update it; the five-argument constructor creates it.
     */
    public MediaInfo(final Context context, final String packageName, final int id, final MediaAppConfiguration mediaAppConfiguration, final boolean recovery, final StringBuilder sb) throws JSONException {
        this.booleanUtil = BooleanUtil.getInstance();
        this.commonStrings = CommonStrings.getInstance();
        this.commonSeps = CommonSeps.getInstance();
        this.audioAttributesUtil = AudioAttributesUtil.getInstance();
        this.mediaMagicNumbers = MediaMagicNumbers.getInstance();
        this.mediaInfoStrings = MediaInfoStrings.getInstance();
        this.mediaEventStrings = MediaEventStrings.getInstance();
        this.audioFocusStrings = AudioFocusStrings.getInstance();
        this.mediaAppConfigurationStrings = MediaAppConfigurationStrings.getInstance();
        this.otherMetadataMap = new HashMap<String, String>();
        this.tempOtherMetaDataMap = new HashMap<String, String>();
        this.mediaEventHistory = new ArrayList<MediaEvent>();
        this.advertMediaEventList = new ArrayList<MediaEvent>();
        this.normalContentMediaEventList = new ArrayList<MediaEvent>();
        this.durationMediaEventList = new ArrayList<MediaEvent>();
        this.durationList = new ArrayList<Duration>();
        this.likelyEndTimeList = new ArrayList<Long>();
        this.likelyStartTimeList = new ArrayList<Long>();
        this.pipTimeList = new ArrayList<Long>();
        this.pipStateList = new ArrayList<String>();
        this.transportTimeList = new ArrayList<Long>();
        this.transportStateList = new ArrayList<String>();
        this.continuePip = true;
        this.simpleMetadata = new SimpleMetadata();
        this.outOfAppSummaryJsonObject = this.mediaEventStrings.EMPTY_JSON;
        this.startTime = Long.MAX_VALUE;
        this.endTime = Long.MAX_VALUE;
        this.lastPlaybackState = 7;
        this.lastPlaybackStateAsString = null;
        this.lastPosition = -1L;
        this.changed = false;
        this.recovery = false;
        this.onMetadataEnd = false;
        this.onActiveSession = false;
        this.tempSimpleMetadata = new SimpleMetadata();
        sb.delete(0, sb.length());
        sb.append(MediaInfo.TAG_).append(packageName).append(" ").append("id").append("=").append(id);
        FDL.d(MediaInfo.TAG, sb.toString());
        // Overrides the false set above with the caller's value.
        this.recovery = recovery;
        this.packageName = packageName;
        this.id = id;
        // Assigns and tests in one step. A camera package gets a "camera" event at time 0, which
        // is persisted straight away to the event-history recovery table.
        if (this.camera = CameraUtil.getInstance().isPackage(this.packageName)) {
            this.add(context, new MediaEvent("camera", MediaEventStrings.getInstance().TRUE_JSON, "true", 0L), sb);
        }
        this.mediaAppConfiguration = mediaAppConfiguration;
        this.simpleAppUsage = SimpleAppUsageFactory.getInstance().get(packageName);
        this.totalDuration = "0";
    }
    
    public MediaInfo(final Context context, final String packageName, final int id, final MediaAppConfiguration mediaAppConfiguration, final StringBuilder sb) throws JSONException {
        // Runs the main constructor with recovery false, then inserts the recovery row that later
        // updateRecovery calls rewrite.
        this(context, packageName, id, mediaAppConfiguration, false, sb);
        this.addRecovery(context);
    }
    
    public int getId() {
        return this.id;
    }
    
    public String getType() {
        return this.type;
    }
    
    public void setType(final Context context, final String type) throws JSONException {
        this.type = type;
        this.updateRecovery(context);
    }
    
    public String getUser() {
        return this.user;
    }
    
    public void setUser(final Context context, final String user) throws JSONException {
        this.user = user;
        this.changed = true;
        this.updateRecovery(context);
    }
    
    public String getEpisodeName() {
        return this.simpleMetadata.episodeName;
    }
    
    public void setEpisodeName(final Context context, final String episodeName, final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        this.appendIdentifier(sb);
        sb.append(" ").append("episode_name").append("=").append(episodeName);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.simpleMetadata.episodeName = episodeName;
        this.changed = true;
        this.updateRecovery(context);
    }
    
    public String getSeason() {
        return this.simpleMetadata.season;
    }
    
    public void setSeason(final Context context, final String season) throws JSONException {
        this.simpleMetadata.season = season;
        this.changed = true;
        this.updateRecovery(context);
    }
    
    public String getEpisodeNumber() {
        return this.simpleMetadata.episodeNumber;
    }
    
    public void setEpisodeNumber(final Context context, final String episodeNumber) throws JSONException {
        this.simpleMetadata.episodeNumber = episodeNumber;
        this.changed = true;
        this.updateRecovery(context);
    }
    
    public long getStartTime() {
        return this.startTime;
    }
    
    /**
     * Swaps the start event tracked for duration: the previous one leaves durationMediaEventList
     * and the new one joins it once. A marker event carrying the reason is then inserted by time,
     * and the recovery row is rewritten with the new start_time.
     */
    public void setStartTime(final Context context, final MediaEvent startMediaEvent, final long startTime, final String s, final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        sb.append("setStartTime: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(startTime).append(" ").append(s);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.startTime = startTime;
        this.changed = true;
        if (this.startMediaEvent != null) {
            this.durationMediaEventList.remove(this.startMediaEvent);
        }
        this.startMediaEvent = startMediaEvent;
        if (startMediaEvent != null && !this.durationMediaEventList.contains(startMediaEvent)) {
            this.durationMediaEventList.add(this.startMediaEvent);
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("reason", s);
        this.insert(context, new MediaEvent("setStartTime: ", jsonObject, System.currentTimeMillis()), sb);
        this.updateRecovery(context);
    }
    
    public long getEndTime() {
        return this.endTime;
    }
    
    /**
     * Unlike setStartTime, this neither logs an event nor touches the recovery row. The end time
     * reaches storage only through append.
     */
    public void setEndTime(final Context context, final MediaEvent mediaEvent, final long endTime, final StringBuilder sb) throws JSONException {
        this.setEndTime(context, mediaEvent, endTime, sb, false);
    }
    
    /**
     * The previous end event leaves durationMediaEventList; a non-null new one joins it once.
     */
    private void setEndTime(final Context context, final MediaEvent endMediaEvent, final long endTime, final StringBuilder sb, final boolean b) throws JSONException {
        final String endTimeString = Long.toString(endTime);
        sb.delete(0, sb.length());
        sb.append("setEndTime: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(endTimeString);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.endTime = endTime;
        this.endTimeAsString = endTimeString;
        this.changed = true;
        if (this.endMediaEvent != null) {
            this.durationMediaEventList.remove(this.endMediaEvent);
        }
        this.endMediaEvent = endMediaEvent;
        if (endMediaEvent != null && !this.durationMediaEventList.contains(endMediaEvent)) {
            this.durationMediaEventList.add(this.endMediaEvent);
        }
    }
    
    public String getDurationAsString() {
        return this.durationAsString;
    }
    
    public void setDuration(final Context context, final long duration, final String durationAsString, final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        sb.append("setDuration: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(durationAsString);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.duration = duration;
        this.durationAsString = durationAsString;
        this.changed = true;
    }
    
    public void setTotalDuration(final String totalDuration, final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("setTotalDuration: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(totalDuration);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.totalDuration = totalDuration;
        this.changed = true;
    }
    
    public long getDuration() {
        return this.duration;
    }
    
    public String getTotalDuration() {
        return this.totalDuration;
    }
    
    public String getShow() {
        return this.show;
    }
    
    public void setShow(final Context context, final String show) throws JSONException {
        this.show = show;
        this.changed = true;
        this.updateRecovery(context);
    }
    
    public boolean isChanged() {
        return this.changed;
    }
    
    public void setChanged(final boolean changed) {
        this.changed = changed;
    }
    
    public List<Long> getLikelyStartTimeList() {
        return this.likelyStartTimeList;
    }
    
    public void addLikelyStartTime(final long time, final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("addLikelyStartTime: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(time);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.likelyStartTimeList.add(time);
    }
    
    /**
     * Likely start and end times are paired by index. One more start than ends means a session is
     * open and waiting for its end.
     */
    public boolean isLikelyStartedWaitingForEnd() {
        return this.likelyStartTimeList.size() > this.likelyEndTimeList.size();
    }
    
    /**
     * Also true when both lists are empty; isLikelyHistoryComplete adds the non-empty check.
     */
    public boolean isLikelyWaitingForStart() {
        return this.likelyStartTimeList.size() == this.likelyEndTimeList.size();
    }
    
    public boolean isLikelyEndTimeAvailable() {
        return this.likelyEndTimeList.size() > 0;
    }
    
    public boolean isLikelyHistoryComplete() {
        return this.isLikelyWaitingForStart() && this.likelyStartTimeList.size() > 0;
    }
    
    public List<Long> getLikelyEndTimeList() {
        return this.likelyEndTimeList;
    }
    
    public void addLikelyEndTime(final long time, final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("addLikelyEndTime: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(time);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.likelyEndTimeList.add(time);
        this.changed = true;
    }
    
    /**
     * Throws IndexOutOfBoundsException when no likely end time exists; check
     * isLikelyEndTimeAvailable first.
     */
    public long getLastLikelyEndTime() {
        return this.likelyEndTimeList.get(this.likelyEndTimeList.size() - 1);
    }
    
    /**
     * Throws IndexOutOfBoundsException when the start list is empty.
     */
    public long getFirstLikelyStartTime() {
        return this.likelyStartTimeList.get(0);
    }
    
    public long getLastLikelyStartTime() {
        return this.likelyStartTimeList.get(this.likelyStartTimeList.size() - 1);
    }
    
    /**
     * Sums paired intervals start[i]..end[i]. Side effect: endTime is overwritten with each paired
     * end, so it finishes as the last paired end, while endTimeAsString keeps the value from the
     * last setEndTime. A start without an end adds nothing and logs a history event. Example:
     * starts [1000, 5000], ends [3000] gives 2000, endTime 3000, and one "found likely start
     * without end" event.
     */
    public long getLikelyDuration(final Context context) throws JSONException {
        long likelyDuration = 0L;
        final int startCount = this.likelyStartTimeList.size();
        final int endCount = this.likelyEndTimeList.size();
        for (int i = 0; i < startCount; ++i) {
            final long likelyStartTime = this.likelyStartTimeList.get(i);
            if (endCount > i) {
                this.endTime = this.likelyEndTimeList.get(i);
                likelyDuration += this.endTime - likelyStartTime;
            }
            else {
                final StringBuilder sb = new StringBuilder();
                this.add(context, new MediaEvent("found likely start without end", MediaEventStrings.getInstance().ZERO_DURATION, System.currentTimeMillis()), sb);
            }
        }
        return likelyDuration;
    }
    
    public String getPackageName() {
        return this.packageName;
    }
    
    public int getLastPlaybackState() {
        return this.lastPlaybackState;
    }
    
    public void setLastPlaybackState(final int lastPlaybackState, final String lastPlaybackStateAsString) {
        this.lastPlaybackState = lastPlaybackState;
        this.lastPlaybackStateAsString = lastPlaybackStateAsString;
    }
    
    public String getLastPlaybackStateAsString() {
        return this.lastPlaybackStateAsString;
    }
    
    public long getLastPosition() {
        return this.lastPosition;
    }
    
    public void setLastPosition(final long lastPosition, final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("setLastPosition: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(lastPosition);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.lastPosition = lastPosition;
    }
    
    public MediaControllerCallBack getMediaControllerCallBack() {
        return this.mediaControllerCallBack;
    }
    
    public void setMediaControllerCallBack(final MediaControllerCallBack mediaControllerCallBack) {
        this.mediaControllerCallBack = mediaControllerCallBack;
    }
    
    /**
     * Same walk as isPictureInPicture, but an "Unknown" entry also counts as the start of a PiP
     * span.
     */
    public boolean isPictureInPictureOrUnknown(final long time, final StringBuilder sb) {
        for (int size = this.pipTimeList.size(), j = size - 1; j >= 0; --j) {
            // States are compared by identity, so entries must be the shared literals "true",
            // "false" and "Unknown", as passed to addPictureInPicture.
            if (time >= this.pipTimeList.get(j) && (this.pipStateList.get(j) == "true" || this.pipStateList.get(j) == "Unknown")) {
                if (MediaInfo.DEBUG2) {
                    sb.delete(0, sb.length());
                    sb.append("isPictureInPicture - package:time:state: ");
                    this.appendIdentifier(sb);
                    sb.append(":").append(this.pipTimeList.get(j));
                    sb.append(":").append(this.pipStateList.get(j));
                    FDL.d(MediaInfo.TAG, sb.toString());
                }
                if (this.isTimeWithinPictureInPictureState(time, size, j, sb)) {
                    FDL.d(MediaInfo.TAG, "isPictureInPicture - was in PiP mode at time: " + time);
                    return true;
                }
            }
        }
        FDL.d(MediaInfo.TAG, "isPictureInPictureOrUnknown - false");
        return false;
    }
    
    /**
     * Walks entries newest first. For each "true" entry at or before time, it asks whether PiP had
     * not yet ended by time; if it had, older entries are tried. Example: true@100, false@200
     * gives true for time 150 and false for time 250.
     */
    public boolean isPictureInPicture(final long time, final StringBuilder sb) {
        for (int size = this.pipTimeList.size(), j = size - 1; j >= 0; --j) {
            if (time >= this.pipTimeList.get(j) && this.pipStateList.get(j) == "true") {
                if (MediaInfo.DEBUG2) {
                    sb.delete(0, sb.length());
                    sb.append("isPictureInPicture - package:time:state: ");
                    this.appendIdentifier(sb);
                    sb.append(":").append(this.pipTimeList.get(j));
                    sb.append(":").append(this.pipStateList.get(j));
                    FDL.d(MediaInfo.TAG, sb.toString());
                }
                if (this.isTimeWithinPictureInPictureState(time, size, j, sb)) {
                    FDL.d(MediaInfo.TAG, "isPictureInPicture - was in PiP mode at time: " + time);
                    return true;
                }
            }
        }
        FDL.d(MediaInfo.TAG, "isPictureInPicture - false");
        return false;
    }
    
    /**
     * Looks only at the first "false" after startIndex. Time strictly before it lies inside the
     * span. With no later "false", PiP is still on, so the result is true.
     */
    private boolean isTimeWithinPictureInPictureState(final long time, final int size, final int startIndex, final StringBuilder sb) {
        for (int i = startIndex + 1; i < size; ++i) {
            if (this.pipStateList.get(i) == "false") {
                if (MediaInfo.DEBUG2) {
                    sb.delete(0, sb.length());
                    sb.append("isTimeWithinPictureInPictureState - package:time:state: ");
                    this.appendIdentifier(sb);
                    sb.append(":").append(this.pipTimeList.get(i));
                    sb.append(":").append(this.pipStateList.get(i));
                    FDL.d(MediaInfo.TAG, sb.toString());
                }
                if (time < this.pipTimeList.get(i)) {
                    FDL.d(MediaInfo.TAG, "isTimeWithinPictureInPictureState - true");
                    return true;
                }
                FDL.d(MediaInfo.TAG, "isTimeWithinPictureInPictureState - false");
                return false;
            }
        }
        FDL.d(MediaInfo.TAG, "isTimeWithinPictureInPictureState - true");
        return true;
    }
    
    /**
     * The state and time lists are kept parallel: same index, same entry. Every append must add to
     * both. The out-of-app totals are recomputed on each change.
     */
    public void addPictureInPicture(final Context context, final long time, final String s, final StringBuilder sb) throws JSONException {
        this.pipStateList.add(s);
        this.pipTimeList.add(time);
        sb.delete(0, sb.length());
        sb.append("addPictureInPicture - package:time:state: ");
        this.appendIdentifier(sb);
        sb.append(":").append(time);
        sb.append(":").append(s);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.updateOutOfAppDuration();
    }
    
    public String getPictureInPictureStateHistory(final StringBuilder sb) {
        sb.delete(0, sb.length());
        this.appendPictureInPictureStateHistory(sb);
        return sb.toString();
    }
    
    /**
     * Appends nothing when there is no history. Otherwise it writes a header line and then
     * "state:time," per entry.
     */
    public void appendPictureInPictureStateHistory(final StringBuilder sb) {
        for (int size = this.pipStateList.size(), i = 0; i < size; ++i) {
            if (i == 0) {
                sb.append("\n").append("picture_in_picture").append(":").append(" ");
            }
            sb.append(this.pipStateList.get(i)).append(":").append(this.pipTimeList.get(i)).append(",");
        }
    }
    
    /**
     * Allows 3000 ms of slack at both edges of a "true" span. Example: true@10000, false@20000
     * counts times 7000 through 22999.
     */
    public boolean isTransportNotification(final long time, final StringBuilder sb) {
        for (int size = this.transportTimeList.size(), j = size - 1; j >= 0; --j) {
            if (this.transportStateList.get(j) == "true") {
                if (time >= this.transportTimeList.get(j) - 3000L) {
                    if (MediaInfo.DEBUG2) {
                        sb.delete(0, sb.length());
                        sb.append("isTransportNotification - package:time:state: ");
                        this.appendIdentifier(sb);
                        sb.append(":").append(this.transportTimeList.get(j));
                        sb.append(":").append(this.transportStateList.get(j));
                        FDL.d(MediaInfo.TAG, sb.toString());
                    }
                    if (this.isTimeWithinTransportNotificationState(time, size, j, sb)) {
                        sb.delete(0, sb.length());
                        sb.append("isTransportNotification - was in TransportNotification mode at time: ").append(time);
                        FDL.d(MediaInfo.TAG, sb.toString());
                        return true;
                    }
                }
            }
            else if (this.transportTimeList.get(j).longValue() == time) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * True if any "true" entry sits at or after time; entry order does not matter.
     */
    public boolean isTransportNotificationAfter(final long time) {
        for (int i = this.transportTimeList.size() - 1; i >= 0; --i) {
            if (time <= this.transportTimeList.get(i)) {
                if (this.transportStateList.get(i) == "true") {
                    FDL.d(MediaInfo.TAG, "isTransportNotificationAfter - continued after the end");
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only the first "false" after startIndex decides the result, with 3000 ms of slack past it.
     * No later "false" means the notification is still shown.
     */
    private boolean isTimeWithinTransportNotificationState(final long time, final int size, final int startIndex, final StringBuilder sb) {
        for (int i = startIndex + 1; i < size; ++i) {
            if (this.transportStateList.get(i) == "false") {
                if (MediaInfo.DEBUG2) {
                    sb.delete(0, sb.length());
                    sb.append("isTimeWithinTransportNotificationState - package:time:state: ");
                    this.appendIdentifier(sb);
                    sb.append(":").append(this.transportTimeList.get(i));
                    sb.append(":").append(this.transportStateList.get(i));
                    FDL.d(MediaInfo.TAG, sb.toString());
                }
                return time < this.transportTimeList.get(i) + 3000L;
            }
        }
        return true;
    }
    
    /**
     * Parallel lists as for PiP: append to both, then recompute the out-of-app totals.
     */
    public void addTransportNotification(final Context context, final long time, final String s, final StringBuilder sb) throws JSONException {
        this.transportStateList.add(s);
        this.transportTimeList.add(time);
        sb.delete(0, sb.length());
        sb.append("addTransportNotification - package:time:state: ");
        this.appendIdentifier(sb);
        sb.append(":").append(time);
        sb.append(":").append(s);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.updateOutOfAppDuration();
    }
    
    public void appendTransportNotificationStateHistory(final StringBuilder sb) {
        final int size = this.transportStateList.size();
        for (int i = 0; i < size; ++i) {
            if (i == 0) {
                sb.append("transport_notification").append(":").append(" ");
            }
            sb.append(this.transportStateList.get(i)).append(":").append(this.transportTimeList.get(i)).append(",");
        }
        if (size > 0) {
            sb.append("\n");
        }
    }
    
    public String getTransportNotificationStateHistory(final StringBuilder sb) {
        sb.delete(0, sb.length());
        this.appendTransportNotificationStateHistory(sb);
        return sb.toString();
    }
    
    /**
     * Each check runs only when the app configuration enables it. mediaAppConfiguration must be
     * set.
     */
    public boolean isOutOfApp(final long time, final StringBuilder sb) {
        return (this.getMediaAppConfiguration().pictureInPicture && this.isPictureInPicture(time, sb)) || (this.getMediaAppConfiguration().audioMediaAppConfiguration.isTransportNotification() && this.isTransportNotification(time, sb));
    }
    
    /**
     * For a non-negative tolerance, each pair of tests reduces to start - tolerance <= time <= end
     * + tolerance. Example: span 1000..2000 with tolerance 500 accepts 500 through 2500.
     */
    public boolean isDuringMediaPlayback(final long time, final long tolerance) {
        for (int size = this.durationList.size(), i = 0; i < size; ++i) {
            final Duration duration = this.durationList.get(i);
            if ((time >= duration.getDurationStartTime() + tolerance || time >= duration.getDurationStartTime() - tolerance) && (time <= duration.getDurationEndTime() + tolerance || time <= duration.getDurationEndTime() - tolerance)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Bounds are inclusive. The first matching duration in list order wins.
     */
    public Duration getDuringMediaPlayback(final long time) {
        for (int size = this.durationList.size(), i = 0; i < size; ++i) {
            final Duration duration = this.durationList.get(i);
            if (time >= duration.getDurationStartTime() && time <= duration.getDurationEndTime()) {
                return duration;
            }
        }
        return null;
    }
    
    /**
     * The summary becomes null, so appendSummary adds nothing until updateOutOfAppDuration
     * rebuilds it.
     */
    public void clearDuration() {
        this.durationList.clear();
        this.pipDurationTotal = 0L;
        this.transportNotificationDurationTotal = 0L;
        this.outOfAppSummaryJsonObject = null;
    }
    
    public void addDuration(final Duration duration) {
        this.durationList.add(duration);
        this.updateOutOfAppDuration();
    }
    
    public boolean isCamera() {
        return this.camera;
    }
    
    public void setCamera(final boolean camera) {
        this.camera = camera;
    }
    
    public String getContentType() {
        return this.contentType;
    }
    
    public void setContentType(final Context context, final String contentType, final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        sb.append("setContentType: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(contentType);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.contentType = contentType;
    }
    
    public MediaAppConfiguration getMediaAppConfiguration() {
        return this.mediaAppConfiguration;
    }
    
    /**
     * Returns true only when the event went in before an existing event. An append, or a plain
     * add, returns false.
     */
    public boolean add(final Context context, final MediaEvent mediaEvent, final boolean insertByTime, final StringBuilder sb) throws JSONException {
        if (insertByTime) {
            return this.insert(context, mediaEvent, sb);
        }
        this.add(context, mediaEvent, sb);
        return false;
    }
    
    /**
     * Keeps the history ordered by time. The new event goes before the first event with a strictly
     * later time, so it lands after any equal times. Example: times [10, 20, 20, 30] with a new 20
     * go in at index 3. The recovery row is written wherever the event lands.
     */
    public boolean insert(final Context context, final MediaEvent mediaEvent, final StringBuilder sb) throws JSONException {
        final String string = this.mediaEventStrings.toString(mediaEvent);
        boolean inserted = false;
        sb.delete(0, sb.length());
        sb.append("add - new MediaEvent: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(this.mediaEventHistory.size());
        sb.append(" ").append(string);
        FDL.d(MediaInfo.TAG, sb.toString());
        final int size = this.mediaEventHistory.size();
        int index;
        for (index = 0; index < size; ++index) {
            if (this.mediaEventHistory.get(index).getTime() > mediaEvent.getTime()) {
                FDL.d(MediaInfo.TAG, "insert - at: " + index);
                break;
            }
        }
        if (index < size) {
            this.mediaEventHistory.add(index, mediaEvent);
            inserted = true;
        }
        else {
            FDL.d(MediaInfo.TAG, "insert - at end");
            this.mediaEventHistory.add(mediaEvent);
        }
        this.updateRecoveryAdd(context, mediaEvent, string);
        this.changed = true;
        return inserted;
    }
    
    /**
     * Appends without regard to time order and writes one recovery row for the event.
     */
    public void add(final Context context, final MediaEvent mediaEvent, final StringBuilder sb) throws JSONException {
        final String string = this.mediaEventStrings.toString(mediaEvent);
        sb.delete(0, sb.length());
        sb.append("add - new MediaEvent: ");
        this.appendIdentifier(sb);
        sb.append(" ").append(this.mediaEventHistory.size());
        sb.append(" ").append(string);
        FDL.d(MediaInfo.TAG, sb.toString());
        this.mediaEventHistory.add(mediaEvent);
        this.updateRecoveryAdd(context, mediaEvent, string);
        this.changed = true;
    }
    
    public List<MediaEvent> getMediaEventHistory() {
        return this.mediaEventHistory;
    }
    
    /**
     * Returns the list named advertMediaEventList.
     */
    public List<MediaEvent> getStartMediaEvents() {
        return this.advertMediaEventList;
    }
    
    public List<MediaEvent> getNormalContentMediaEvents() {
        return this.normalContentMediaEventList;
    }
    
    /**
     * Goes into otherMetadataMap, which toMetadataJSON writes after the fixed fields, and rewrites
     * the recovery row.
     */
    public void add(final Context context, final String key, final String value) throws JSONException {
        this.otherMetadataMap.put(key, value);
        this.updateRecovery(context);
    }
    
    public void clearRawMetadata() {
        this.otherMetadataMap.clear();
    }
    
    /**
     * Accepts either key spelling for the package. getString throws JSONException when neither key
     * is present, and start_time is required too. end_time may be null, which leaves the current
     * endTime.
     */
    public void load(final JSONObject jsonObject, final StringBuilder sb) throws JSONException {
        if (jsonObject.has("package_name")) {
            this.packageName = jsonObject.getString("package_name");
        }
        else {
            this.packageName = jsonObject.getString("packageName");
        }
        if (!jsonObject.isNull("content_type")) {
            this.contentType = jsonObject.getString("content_type");
        }
        this.startTime = jsonObject.getLong("start_time");
        if (!jsonObject.isNull("end_time")) {
            this.endTime = jsonObject.getLong("end_time");
        }
        this.loadMetaData(jsonObject.getJSONObject("metadata"));
        this.loadEventHistory(jsonObject.getJSONArray("event_history"), sb);
        // Cleared last because rebuilding the likely-end list during history loading sets changed.
        this.changed = false;
    }
    
    /**
     * Mutates the caller's object by removing the known keys. Whatever remains is copied as
     * strings into otherMetadataMap. The length check matters because org.json's names() returns
     * null for an empty object.
     */
    private void loadMetaData(final JSONObject jsonObject) throws JSONException {
        if (jsonObject.length() > 0) {
            if (jsonObject.has("episode_number")) {
                this.simpleMetadata.episodeNumber = jsonObject.getString("episode_number");
                jsonObject.remove("episode_number");
            }
            if (jsonObject.has("episode_name")) {
                this.simpleMetadata.episodeName = jsonObject.getString("episode_name");
                jsonObject.remove("episode_name");
            }
            if (jsonObject.has("season")) {
                this.simpleMetadata.season = jsonObject.getString("season");
                jsonObject.remove("season");
            }
            if (jsonObject.has("show")) {
                this.show = jsonObject.getString("show");
                jsonObject.remove("show");
            }
            final JSONArray names = jsonObject.names();
            for (int length = names.length(), i = 0; i < length; ++i) {
                final String string = names.getString(i);
                this.otherMetadataMap.put(string, jsonObject.getString(string));
            }
        }
    }
    
    /**
     * An entry may wrap the event under an "event_history" key. Names are canonicalised by
     * getEvent so the identity checks below match. Events go straight into the list, so no
     * recovery rows are rewritten. The likely start and end lists are rebuilt from the marker
     * events, since they are not stored on their own.
     */
    private void loadEventHistory(final JSONArray jsonArray, final StringBuilder sb) throws JSONException {
        for (int length = jsonArray.length(), i = 0; i < length; ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (!jsonObject.isNull("event_history")) {
                jsonObject = jsonObject.getJSONObject("event_history");
            }
            final String event = this.getEvent(jsonObject.getString("event"));
            final JSONObject data = jsonObject.getJSONObject("data");
            final long deviceTime = jsonObject.getLong("device_time");
            if (event == "playback_state") {
                final String rawData = PlaybackStateStatesUtil.getInstance().getRawData(data.toString());
                this.mediaEventHistory.add(new MediaEvent(event, data, rawData, deviceTime));
            }
            else if (event == "onAudioFocusChange - focusChange: ") {
                final String rawData = AudioFocusStrings.getInstance().getRawData(data.toString());
                this.mediaEventHistory.add(new MediaEvent(event, data, rawData, deviceTime));
            }
            else if (event == "transport_notification" || event == "picture_in_picture") {
                final String rawData = this.mediaEventStrings.getRawData(data);
                this.mediaEventHistory.add(new MediaEvent(event, data, rawData, deviceTime));
            }
            else {
                this.mediaEventHistory.add(new MediaEvent(event, data, deviceTime));
            }
            if (event == "using likelyStartTime: " || event == this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_START_TIME) {
                this.addLikelyStartTime(deviceTime, sb);
            }
            else if (event == "using likelyEndTime: " || event == this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_END_TIME || event.startsWith("onActiveSessionsChanged: ") || event == "setPackageToForegroundForAnotherPackage: ") {
                this.addLikelyEndTime(deviceTime, sb);
            }
        }
    }
    
    /**
     * Long.MAX_VALUE when the history is empty.
     */
    public long getLastEventTime() {
        final int size = this.mediaEventHistory.size();
        if (size > 0) {
            return this.mediaEventHistory.get(size - 1).getTime();
        }
        return Long.MAX_VALUE;
    }
    
    public String toString(final StringBuilder sb) throws JSONException {
        return this.toString(sb, null);
    }
    
    /**
     * Requires simpleAppUsage to be set. The length snapshot adds a separating newline only if the
     * app-usage, transport or PiP sections wrote something.
     */
    public String toString(final StringBuilder sb, final String str) throws JSONException {
        sb.delete(0, sb.length());
        sb.append("\n");
        sb.append("package_name").append("=");
        this.appendIdentifier(sb);
        sb.append(" ");
        sb.append("camera").append("=").append(this.camera).append("\n");
        sb.append("content_type").append("=").append(this.contentType).append("\n");
        sb.append(this.mediaInfoStrings.DURATION).append("=").append(this.durationAsString).append("\n");
        sb.append(this.mediaInfoStrings.TOTAL_DURATION).append("=").append(this.totalDuration);
        if (this.video_url != null) {
            sb.append("\n");
            sb.append("video_url").append("=").append(this.video_url);
        }
        final long pipDurationTotal = this.pipDurationTotal;
        if (pipDurationTotal > 0L) {
            sb.append(" ").append("picture_in_picture_duration").append("=").append(pipDurationTotal);
        }
        if (this.invalidatedDurationAsString != null) {
            sb.append(" ").append(this.invalidatedDurationAsString);
        }
        if (str != null) {
            sb.append(" ").append(str);
        }
        sb.append(" ");
        this.appendIdentifier(sb);
        sb.append("\n");
        sb.append(" ").append("startTime").append("=").append(this.startTime);
        sb.append(" ").append("endTime").append("=").append(this.endTimeAsString);
        sb.append("\n");
        final int length = sb.length();
        this.appendAppUsageString(sb);
        this.appendTransportNotificationStateHistory(sb);
        this.appendPictureInPictureStateHistory(sb);
        if (length != sb.length()) {
            sb.append("\n");
        }
        sb.append(" ").append("event_history").append("=").append(this.mediaEventHistory.size());
        sb.append("\n");
        sb.append(" ").append("metadata").append("=").append(this.toMetadataJSON(false).toString(3));
        return sb.toString();
    }
    
    public String toIdentifierString(final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("\n");
        sb.append("package_name").append("=");
        this.appendIdentifier(sb);
        sb.append(" ").append("camera").append("=").append(this.camera);
        sb.append("\n");
        return sb.toString();
    }
    
    public String toShortIdentifierString(final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("package_name").append("=");
        this.appendIdentifier(sb);
        return sb.toString();
    }
    
    public void appendIdentifier(final StringBuilder sb) {
        sb.append(this.packageName).append(" ").append("id").append("=").append(this.id);
    }
    
    public String toMetadataString(final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        sb.append(" ").append("metadata").append("=").append(this.toMetadataJSON(false).toString(3));
        return sb.toString();
    }
    
    public String toAppUsageString(final StringBuilder sb) {
        sb.delete(0, sb.length());
        this.appendAppUsageString(sb);
        return sb.toString();
    }
    
    /**
     * Long.MAX_VALUE as foregroundTime means never resumed. Long.MIN_VALUE as backgroundTime means
     * not paused since then. Both edges get 3000 ms of slack. Example: foreground 10000 and
     * background 20000 count times 7000 through 23000.
     */
    public boolean isForeground(final long time) {
        if (this.simpleAppUsage.foregroundTime == Long.MAX_VALUE) {
            return false;
        }
        if (time >= this.simpleAppUsage.foregroundTime - 3000L) {
            if (this.simpleAppUsage.backgroundTime == Long.MIN_VALUE) {
                return true;
            }
            if (time <= this.simpleAppUsage.backgroundTime + 3000L) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each field is written only when it differs from its "never happened" sentinel.
     */
    private void appendAppUsageString(final StringBuilder sb) {
        if (this.simpleAppUsage.foregroundTime != Long.MAX_VALUE) {
            sb.append(" ").append("ACTIVITY_RESUMED").append("=").append(this.simpleAppUsage.foregroundTime);
        }
        if (this.simpleAppUsage.backgroundTime != Long.MIN_VALUE) {
            sb.append(" ").append("ACTIVITY_PAUSED").append("=").append(this.simpleAppUsage.backgroundTime);
        }
        if (this.simpleAppUsage.stoppedTime != Long.MIN_VALUE) {
            sb.append(" ").append("ACTIVITY_STOPPED").append("=").append(this.simpleAppUsage.stoppedTime);
        }
        if (this.simpleAppUsage.userInteraction != Long.MIN_VALUE) {
            sb.append(" ").append("USER_INTERACTION").append("=").append(this.simpleAppUsage.userInteraction);
        }
    }
    
    public String toEventHistoryString(final Context context, final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        sb.append(" ").append("event_history").append("=").append(this.mediaEventHistory.size());
        sb.append("\n");
        return sb.append(this.toEventHistoryJSON(context).toString(3)).toString();
    }
    
    public String toTrafficHistoryString(final StringBuilder sb) throws JSONException {
        sb.delete(0, sb.length());
        return sb.toString();
    }
    
    public String toShortString(final StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append("package_name").append("=");
        this.appendIdentifier(sb);
        sb.append(" ").append("camera").append("=").append(this.camera);
        sb.append("\n");
        sb.append("show").append("=");
        sb.append("\n").append(this.show);
        sb.append("\n");
        sb.append("episode_name").append("=");
        sb.append("\n").append(this.simpleMetadata.episodeName);
        sb.append("\n");
        sb.append("episode_number").append("=");
        sb.append("\n").append(this.simpleMetadata.episodeNumber);
        sb.append("\n");
        sb.append("season").append("=");
        sb.append("\n").append(this.simpleMetadata.season);
        sb.append("\n");
        sb.append("content_type").append("=");
        sb.append("\n").append(this.contentType);
        sb.append("\n");
        sb.append(this.mediaInfoStrings.DURATION).append("=");
        sb.append("\n").append(this.durationAsString);
        sb.append("\n");
        sb.append("startTime").append("=");
        sb.append("\n").append(this.startTime);
        sb.append("\n");
        sb.append("endTime").append("=");
        sb.append("\n").append(this.endTimeAsString);
        return sb.toString();
    }
    
    /**
     * "Get URI" events are kept only when the configuration sends them. When the
     * disable_media_measurement_unused_history_data_storing preference is true, only events tagged
     * as used for this session's duration are kept.
     */
    public JSONArray toEventHistoryJSON(final Context context) throws JSONException {
        final MeterSdkParams instance = MeterSdkParams.getInstance();
        final boolean storeUnused = !instance.getBoolPref(context, "disable_media_measurement_unused_history_data_storing", false);
        final JSONArray jsonArray = new JSONArray();
        for (int size = this.mediaEventHistory.size(), i = 0; i < size; ++i) {
            final MediaEvent mediaEvent = this.mediaEventHistory.get(i);
            final JSONObject json = mediaEvent.toJSON();
            if ((mediaEvent.getEvent() != "Get URI" || this.mediaAppConfiguration.sendGetUris) && (storeUnused || this.wasUsedForThisMediaInfo(mediaEvent))) {
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }
    
    /**
     * With org.json, putting a null value removes the key, so unset fields are absent rather than
     * null. otherMetadataMap is written afterwards, so its keys override the fixed ones of the
     * same name.
     */
    public JSONObject toMetadataJSON(final boolean b) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("show", this.show);
        jsonObject.put("episode_name", this.simpleMetadata.episodeName);
        jsonObject.put("episode_number", this.simpleMetadata.episodeNumber);
        jsonObject.put("season", this.simpleMetadata.season);
        jsonObject.put("reason", this.simpleMetadata.reason);
        jsonObject.put("continued", this.simpleMetadata.continued);
        final Set<String> keySet = this.otherMetadataMap.keySet();
        for (int size = keySet.size(), i = 0; i < size; ++i) {
            final String s = keySet.toArray(new String[size])[i];
            jsonObject.put(s, this.otherMetadataMap.get(s));
        }
        return jsonObject;
    }
    
    /**
     * A missing duration is stored as the string "null".
     */
    public void append(final Context context, final ContentValues contentValues) throws JSONException {
        contentValues.put("package_name", this.packageName);
        contentValues.put("media_event_type", this.type);
        contentValues.put("recovery", Boolean.valueOf(this.recovery));
        contentValues.put("content_type", this.contentType);
        if (this.durationAsString != null) {
            contentValues.put(this.mediaInfoStrings.DURATION, this.durationAsString);
        }
        else {
            contentValues.put(this.mediaInfoStrings.DURATION, "null");
        }
        contentValues.put("start_time", this.startTime);
        contentValues.put("end_time", this.endTime);
        contentValues.put("metadata", this.toMetadataJSON(true).toString());
        contentValues.put("event_history", this.toEventHistoryJSON(context).toString());
    }
    
    /**
     * The recovery row keeps only package, start time and metadata; the events go to the
     * event-history recovery table.
     */
    public void appendRecovery(final ContentValues contentValues) throws JSONException {
        contentValues.put("package_name", this.packageName);
        contentValues.put("start_time", this.startTime);
        contentValues.put("metadata", this.toMetadataJSON(false).toString());
    }
    
    /**
     * One row per event, keyed by session id and the event's device time.
     */
    protected void updateRecoveryAdd(final Context context, final MediaEvent mediaEvent, final String s) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.id);
        contentValues.put("device_time", mediaEvent.getTime());
        contentValues.put("event_history", s);
        DbAdapter.getDbAdapter(context).insertData("media_measurement_existing_event_history", contentValues);
    }
    
    protected void addRecovery(final Context context) throws JSONException {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.id);
        this.appendRecovery(contentValues);
        DbAdapter.getDbAdapter(context).insertData("media_measurement_existing", contentValues);
    }
    
    /**
     * Updates the row whose id matches this session. The row must have been created by
     * addRecovery.
     */
    protected void updateRecovery(final Context context) throws JSONException {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.id);
        this.appendRecovery(contentValues);
        final StringBuilder sb = new StringBuilder();
        sb.append("id").append(" = ").append(this.id);
        DbAdapter.getDbAdapter(context).updateData("media_measurement_existing", contentValues, sb.toString());
    }
    
    // Maps a stored event name to the shared string instance so identity comparisons match.
    protected String getEvent(final String s) {
        String event = s;
        // A name not listed here is returned as given, so an event compared with == elsewhere must
        // be added to this list.
        if (s.compareTo(this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_START_TIME) == 0) {
            event = this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_START_TIME;
        }
        else if (s.compareTo("using likelyStartTime: ") == 0) {
            event = "using likelyStartTime: ";
        }
        else if (s.compareTo(this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_END_TIME) == 0) {
            event = this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_END_TIME;
        }
        else if (s.compareTo("using likelyEndTime: ") == 0) {
            event = "using likelyEndTime: ";
        }
        else if (s.compareTo("playback_state") == 0) {
            event = "playback_state";
        }
        else if (s.compareTo("onAudioFocusChange - focusChange: ") == 0) {
            event = "onAudioFocusChange - focusChange: ";
        }
        else if (s.compareTo("picture_in_picture") == 0) {
            event = "picture_in_picture";
        }
        else if (s.compareTo("transport_notification") == 0) {
            event = "transport_notification";
        }
        else if (s.compareTo("setPackageToForeground") == 0) {
            event = "setPackageToForeground";
        }
        else if (s.compareTo("setPackageToBackground") == 0) {
            event = "setPackageToBackground";
        }
        else if (s.compareTo("setPackageToStopped") == 0) {
            event = "setPackageToStopped";
        }
        else if (s.compareTo("Get URI") == 0) {
            event = "Get URI";
        }
        return event;
    }
    
    /**
     * Matches by identity, so s must be the same shared string the event was created with.
     */
    public MediaEvent getLastMediaEvent(final String s) {
        for (int i = this.mediaEventHistory.size() - 1; i >= 0; --i) {
            final MediaEvent mediaEvent = this.mediaEventHistory.get(i);
            if (mediaEvent.getEvent() == s) {
                return mediaEvent;
            }
        }
        return null;
    }
    
    /**
     * Returns 0 both for a match at index 0 and for no match.
     */
    public int getLastMediaEventIndex(final String s) {
        for (int i = this.mediaEventHistory.size() - 1; i >= 0; --i) {
            if (this.mediaEventHistory.get(i).getEvent() == s) {
                return i;
            }
        }
        return 0;
    }
    
    public MediaEvent getLastMediaEventWithRaw(final String s) {
        for (int i = this.mediaEventHistory.size() - 1; i >= 0; --i) {
            final MediaEvent mediaEvent = this.mediaEventHistory.get(i);
            if (mediaEvent.rawData == s) {
                return mediaEvent;
            }
        }
        return null;
    }
    
    /**
     * Continues a previous session into this one. The steps run in this order: copy user, then
     * metadata if the configuration allows it, then PiP and transport history. Next comes a
     * "continued" event with the reasons, then the old history (skipped when b is true), and then
     * the given events re-inserted by time. The start time is chosen last.
     */
    public void continueMediaInfo(final Context context, final MediaInfo mediaInfo, final boolean b, final List<MediaEvent> list, final List<String> reasons, final StringBuilder sb) throws Exception {
        this.user = mediaInfo.getUser();
        final String appUsageString = this.toAppUsageString(sb);
        sb.delete(0, sb.length());
        sb.append(MediaInfo.TAG_);
        this.appendIdentifier(sb);
        sb.append(" appUsage:").append(appUsageString);
        FDL.d(MediaInfo.TAG, sb.toString());
        final boolean onMediaContinued = mediaInfo.getMediaAppConfiguration().onMediaContinued(mediaInfo);
        if (onMediaContinued) {
            this.simpleMetadata.continued = true;
            this.copyMetadataProperties(mediaInfo, sb);
        }
        this.copyOutOfAppHistory(mediaInfo);
        final long currentTimeMillis = System.currentTimeMillis();
        final JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        for (int size = reasons.size(), i = 0; i < size; ++i) {
            jsonArray.put(reasons.get(i));
        }
        final MediaEventHistoryUtil instance = MediaEventHistoryUtil.getInstance();
        jsonObject.put("reasons", jsonArray);
        jsonObject.put("onMetadataEnd", mediaInfo.onMetadataEnd);
        jsonObject.put("continue_metadata", onMediaContinued);
        jsonObject.put("using_temp", mediaInfo.tempSimpleMetadata.episodeName != null);
        jsonObject.put("had_playback_state_playing", instance.isAnyPlaybackStatePlayingEvent(mediaInfo) || instance.hasContinuedWithPriorPlayingState(mediaInfo));
        this.add(context, new MediaEvent("continued", jsonObject, currentTimeMillis), sb);
        if (!b) {
            this.copyMediaEventHistory(context, mediaInfo, sb);
        }
        for (int size2 = list.size(), j = 0; j < size2; ++j) {
            final MediaEvent mediaEvent = list.get(j);
            final JSONObject data = mediaEvent.getData();
            final String string = data.toString();
            final JSONObject continuedData = new JSONObject(string);
            continuedData.put("onAudioFocusChange - focusChange: ", "GAIN AudioPlaybackConfiguration continue");
            MediaEvent continuedEvent;
            // An event already counted for the previous session is moved to that session's end
            // time, and its original time is kept in event_time. Other events keep their own time.
            if (this.wasUsedForThisMediaInfo(mediaEvent)) {
                if (!data.has("event_time")) {
                    continuedData.put("event_time", mediaEvent.getTime());
                }
                // This rawData literal is what isUsedForDuration recognises, so every continued
                // event counts toward duration.
                continuedEvent = new MediaEvent(mediaEvent.getEvent(), continuedData, "GAIN AudioPlaybackConfiguration continue", mediaInfo.getEndTime(), mediaEvent.getPackageHistory());
            }
            else {
                continuedEvent = new MediaEvent(mediaEvent.getEvent(), continuedData, "GAIN AudioPlaybackConfiguration continue", mediaEvent.getTime(), mediaEvent.getPackageHistory());
            }
            continuedEvent.continuedMediaEventList.add(mediaEvent);
            this.insert(context, continuedEvent, sb);
        }
        // Start time priority: the previous session's end if the configuration continues it, else
        // the previous start event if no start is set, else the current time.
        if (mediaInfo.getMediaAppConfiguration().shouldEndTimeContinue(mediaInfo, reasons, sb)) {
            this.setStartTime(context, mediaInfo.endMediaEvent, mediaInfo.getEndTime(), "continued", sb);
        }
        else if (this.startTime == Long.MAX_VALUE && mediaInfo.startMediaEvent != null) {
            final long time = mediaInfo.startMediaEvent.getTime();
            this.setStartTime(context, mediaInfo.startMediaEvent, time, "setting startTime to start media event time", sb);
            sb.delete(0, sb.length());
            sb.append("force setting startTime to the first media event time: ").append(time);
            FDL.d(MediaInfo.TAG, sb.toString());
        }
        else if (this.startTime == Long.MAX_VALUE) {
            this.setStartTime(context, null, currentTimeMillis, "setting startTime to currentTime", sb);
            sb.delete(0, sb.length());
            sb.append("force setting startTime to the current event time: ").append(currentTimeMillis);
            FDL.d(MediaInfo.TAG, sb.toString());
        }
    }
    
    /**
     * Appends with the continued event names from getNextContinued. The event data objects are
     * shared with the previous session, not copied.
     */
    private void copyMediaEventHistory(final Context context, final MediaInfo mediaInfo, final StringBuilder sb) throws JSONException {
        final List<MediaEvent> history = mediaInfo.getMediaEventHistory();
        for (int size = history.size(), i = 0; i < size; ++i) {
            final MediaEvent mediaEvent = history.get(i);
            sb.delete(0, sb.length());
            final String nextContinued = this.mediaEventStrings.getNextContinued(mediaEvent, sb);
            this.add(context, new MediaEvent(nextContinued, mediaEvent.getData(), mediaEvent.rawData, mediaEvent.getTime()), sb);
        }
    }
    
    /**
     * Prefers the temporary metadata when a temporary episode name exists. Map entries are merged
     * into existing ones, not replaced.
     */
    private void copyMetadataProperties(final MediaInfo mediaInfo, final StringBuilder sb) throws JSONException {
        if (mediaInfo.tempSimpleMetadata.episodeName != null) {
            this.simpleMetadata.set(mediaInfo.tempSimpleMetadata);
            sb.delete(0, sb.length());
            sb.append("copyMetadataProperties - ");
            this.appendIdentifier(sb);
            sb.append(" ").append("episode_name").append("=").append(this.simpleMetadata.episodeName);
            FDL.d(MediaInfo.TAG, sb.toString());
            this.otherMetadataMap.putAll(mediaInfo.tempOtherMetaDataMap);
            final String metadataString = this.toMetadataString(sb);
            sb.delete(0, sb.length());
            sb.append("copyMetadataProperties - new: ").append(metadataString);
            FDL.d(MediaInfo.TAG, sb.toString());
        }
        else {
            this.simpleMetadata.set(mediaInfo.simpleMetadata);
            sb.delete(0, sb.length());
            sb.append("copyMetadataProperties - ");
            this.appendIdentifier(sb);
            sb.append(" ").append("episode_name").append("=").append(this.simpleMetadata.episodeName);
            FDL.d(MediaInfo.TAG, sb.toString());
            this.otherMetadataMap.putAll(mediaInfo.otherMetadataMap);
            final String metadataString = this.toMetadataString(sb);
            sb.delete(0, sb.length());
            sb.append("copyMetadataProperties - previous: ").append(metadataString);
            FDL.d(MediaInfo.TAG, sb.toString());
        }
        this.show = mediaInfo.getShow();
    }
    
    /**
     * PiP history is skipped once the previous session recorded a positive PiP duration, so that
     * span is not counted twice. Transport history is always carried over. Entries are appended
     * after existing ones, keeping the lists parallel.
     */
    private void copyOutOfAppHistory(final MediaInfo mediaInfo) {
        if (mediaInfo.continuePip) {
            for (int size = mediaInfo.pipStateList.size(), i = 0; i < size; ++i) {
                this.pipStateList.add(mediaInfo.pipStateList.get(i));
            }
            for (int size2 = mediaInfo.pipTimeList.size(), j = 0; j < size2; ++j) {
                this.pipTimeList.add(mediaInfo.pipTimeList.get(j));
            }
        }
        else {
            FDL.d(MediaInfo.TAG, "Do not copy PiP info since PiP duration was used for continued Get MEDIA");
        }
        for (int size3 = mediaInfo.transportStateList.size(), k = 0; k < size3; ++k) {
            this.transportStateList.add(mediaInfo.transportStateList.get(k));
        }
        for (int size4 = mediaInfo.transportTimeList.size(), l = 0; l < size4; ++l) {
            this.transportTimeList.add(mediaInfo.transportTimeList.get(l));
        }
    }
    
    public List<MediaEvent> getDurationMediaEventList() {
        return this.durationMediaEventList;
    }
    
    public boolean isUsedForDuration(final MediaEvent mediaEvent) {
        return this.durationMediaEventList.contains(mediaEvent) || "GAIN AudioPlaybackConfiguration continue".equals(mediaEvent.rawData);
    }
    
    /**
     * Audio-focus events carry per-package tags, and any tag under this package name counts. Other
     * events are matched by a text search of their JSON. The search can use > 0 because index 0 of
     * an object's text is '{'.
     */
    private boolean wasUsedForThisMediaInfo(final MediaEvent mediaEvent) {
        if (mediaEvent.getEvent() == "onAudioFocusChange - focusChange: " || mediaEvent.getEvent() == this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_START_TIME || mediaEvent.getEvent() == this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_END_TIME) {
            return this.wasAudioFocusChangeUsedForThisMediaInfo(mediaEvent);
        }
        try {
            return mediaEvent.toJSON().toString().indexOf("was_used_for_duration") > 0;
        }
        catch (Exception ex) {
            FDL.e(MediaInfo.TAG, "Exception", ex);
            return false;
        }
    }
    
    private boolean wasAudioFocusChangeUsedForThisMediaInfo(final MediaEvent mediaEvent) {
        try {
            final JSONObject data = mediaEvent.getData();
            if (!data.has(this.packageName)) {
                return false;
            }
            return data.getJSONArray(this.packageName).toString().indexOf("was_used_for_duration") > 0;
        }
        catch (Exception ex) {
            FDL.e(MediaInfo.TAG, "Exception", ex);
            return false;
        }
    }
    
    /**
     * Modifies the events' data objects in place. Audio-focus events can serve several packages,
     * so each gets an {id, was_used_for_duration} entry in an array under this package name. Each
     * call appends another entry.
     */
    public void tagMediaEventsAsUsedInDuration() {
        try {
            for (int size = this.durationMediaEventList.size(), i = 0; i < size; ++i) {
                final MediaEvent mediaEvent = this.durationMediaEventList.get(i);
                final JSONObject data = mediaEvent.getData();
                if (mediaEvent.getEvent() == "onAudioFocusChange - focusChange: " || mediaEvent.getEvent() == this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_START_TIME || mediaEvent.getEvent() == this.mediaEventStrings.ON_AUDIO_FOCUS_CHANGE_LIKELY_END_TIME) {
                    JSONArray jsonArray;
                    if (data.has(this.packageName)) {
                        jsonArray = data.getJSONArray(this.packageName);
                    }
                    else {
                        jsonArray = new JSONArray();
                        data.put(this.packageName, jsonArray);
                    }
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", this.id);
                    jsonObject.put("was_used_for_duration", "true");
                    jsonArray.put(jsonObject);
                }
                else {
                    data.put("was_used_for_duration", "true");
                }
            }
        }
        catch (JSONException ex) {
            FDL.e(MediaInfo.TAG, "Exception", ex);
        }
    }
    
    /**
     * Recomputes PiP and transport totals against the end of the latest duration. With no duration
     * ending after 0, only an empty summary is stored and the totals are left unchanged.
     */
    public void updateOutOfAppDuration() {
        try {
            long durationEndTime = 0L;
            final JSONObject jsonObject = new JSONObject();
            if (this.durationList.size() > 0) {
                durationEndTime = this.durationList.get(this.durationList.size() - 1).getDurationEndTime();
            }
            FDL.d(MediaInfo.TAG, "updateOutOfAppDuration, lastDurationEndTime: " + durationEndTime);
            if (durationEndTime > 0L) {
                long outOfAppStartTime = -1L;
                long pipDurationTotal = 0L;
                for (int size = this.pipStateList.size(), i = 0; i < size; ++i) {
                    if (this.pipStateList.get(i) == "true") {
                        long stateStartTime = this.pipTimeList.get(i);
                        // A span that opens inside a playback duration is counted from that
                        // duration's start.
                        final Duration duration = this.getDuringMediaPlayback(stateStartTime);
                        if (duration != null) {
                            jsonObject.put("picture_in_picture", "foundInsideDuration");
                            stateStartTime = duration.getDurationStartTime();
                        }
                        outOfAppStartTime = stateStartTime;
                        FDL.d(MediaInfo.TAG, "updateOutOfAppDuration, pip TRUE, startTime: " + outOfAppStartTime);
                    }
                    else if (outOfAppStartTime != -1L && this.pipStateList.get(i) == "false") {
                        FDL.d(MediaInfo.TAG, "updateOutOfAppDuration, pip FALSE, startTime: " + outOfAppStartTime);
                        // Example: duration 100..1000, PiP true@300 (moved to 100), false@600
                        // gives 500.
                        pipDurationTotal += this.pipTimeList.get(i) - outOfAppStartTime;
                        FDL.d(MediaInfo.TAG, "updateOutOfAppDuration, pip FALSE, outOfAppDurationTotal: " + pipDurationTotal);
                        outOfAppStartTime = -1L;
                    }
                }
                // A span still open at the end is closed at the duration end, but only if it began
                // earlier.
                if (outOfAppStartTime != -1L && durationEndTime > outOfAppStartTime) {
                    pipDurationTotal += durationEndTime - outOfAppStartTime;
                    outOfAppStartTime = -1L;
                }
                this.pipDurationTotal = pipDurationTotal;
                FDL.d(MediaInfo.TAG, "updateOutOfAppDuration, pipDurationTotal: " + this.pipDurationTotal);
                if (pipDurationTotal != 0L) {
                    jsonObject.put("picture_in_picture_duration", pipDurationTotal);
                    if (pipDurationTotal > 0L) {
                        // Marks PiP as used so copyOutOfAppHistory will not pass it to a continued
                        // session.
                        this.continuePip = false;
                    }
                }
                long transportDurationTotal = 0L;
                for (int size2 = this.transportStateList.size(), j = 0; j < size2; ++j) {
                    if (this.transportStateList.get(j) == "true") {
                        long stateStartTime = this.transportTimeList.get(j);
                        final Duration duration = this.getDuringMediaPlayback(stateStartTime);
                        if (duration != null) {
                            jsonObject.put("transport_notification", "foundInsideDuration");
                            stateStartTime = duration.getDurationStartTime();
                        }
                        outOfAppStartTime = stateStartTime;
                    }
                    else if (outOfAppStartTime != -1L && this.transportStateList.get(j) == "false") {
                        transportDurationTotal += this.transportTimeList.get(j) - outOfAppStartTime;
                        outOfAppStartTime = -1L;
                    }
                }
                if (outOfAppStartTime != -1L) {
                    transportDurationTotal += durationEndTime - outOfAppStartTime;
                }
                this.transportNotificationDurationTotal = transportDurationTotal;
                if (transportDurationTotal != 0L) {
                    jsonObject.put("transport_notification_duration", transportDurationTotal);
                }
            }
            this.outOfAppSummaryJsonObject = jsonObject;
            FDL.d(MediaInfo.TAG, "updateOutOfAppDuration, outOfAppSummaryJsonObject: " + jsonObject.toString());
        }
        catch (JSONException ex) {
            FDL.e(MediaInfo.TAG, "Exception", ex);
        }
    }
    
    /**
     * Appends without a recovery row or a change flag. After clearDuration, nothing is added until
     * the summary is recomputed.
     */
    public void appendSummary(final long time) {
        if (this.outOfAppSummaryJsonObject != null) {
            this.mediaEventHistory.add(new MediaEvent("summary", this.outOfAppSummaryJsonObject, time));
        }
    }
    
    /**
     * Kept only in memory and not persisted. copyMetadataProperties takes it over when the
     * temporary episode name is set.
     */
    public void addTemp(final Context context, final String key, final String value) throws JSONException {
        this.tempOtherMetaDataMap.put(key, value);
    }
    
    private void debug() throws JSONException {
        if (this.getLastMediaEvent("ended_processing_before_runnable_end") != null) {
            throw new JSONException("ended_processing_before_runnable_end");
        }
    }
    
    public void logEventHistoryAsJSON(final StringBuilder sb) throws JSONException {
    }
}
