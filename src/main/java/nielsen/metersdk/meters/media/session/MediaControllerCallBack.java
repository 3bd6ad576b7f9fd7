package nielsen.metersdk.meters.media.session;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.DelayedMediaProcessorBase;
import nielsen.metersdk.meters.media.DelayedMediaProcessorFactory;
import nielsen.metersdk.meters.media.MediaEventStrings;
import nielsen.metersdk.meters.media.advertisement.Duration;
import nielsen.metersdk.meters.media.audio.AudioFocusStrings;
import nielsen.metersdk.meters.media.audio.attributes.AudioAttributesContentTypeUtil;
import nielsen.metersdk.meters.media.config.MediaAppConfiguration;
import nielsen.metersdk.meters.media.config.MediaAppConfigurationStrings;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Follows one app's media session: playing opens a media record (or continues the one that ended
 * a moment ago), pausing, stopping or the session's end closes it and hands it to the delayed
 * processor; metadata, audio focus, picture in picture and the transport notification are added
 * to the open record.
 */
public class MediaControllerCallBack extends MediaController.Callback {
    private static final String TAG = "NGM:MediaControllerCallBack";
    private static final String MEDIA_INFO_ID = "media_info_id";

    private final MeterNotificationListenerService service;
    private final MediaController mediaController;
    private final String packageName;
    private final PlaybackStateStatesUtil playbackStateStatesUtil = PlaybackStateStatesUtil.getInstance();
    private final MediaEventStrings mediaEventStrings = MediaEventStrings.getInstance();
    private final MediaAppConfigurationStrings mediaAppConfigurationStrings = MediaAppConfigurationStrings.getInstance();
    private final DelayedMediaProcessorBase delayedMediaProcessor = DelayedMediaProcessorFactory.getInstance();
    private final StringBuilder sb = new StringBuilder();
    // The open record, from playing to its end.
    private MediaInfo mediaInfo;
    private MediaMetadata mediaMetadata;
    private boolean transportNotification;
    private String pictureInPicture = "false";

    public MediaControllerCallBack(MeterNotificationListenerService service, MediaController mediaController) {
        this.service = service;
        this.mediaController = mediaController;
        this.packageName = mediaController.getPackageName();
        this.mediaMetadata = mediaController.getMetadata();
    }

    public String getPackageName() {
        return packageName;
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState playbackState) {
        if (playbackState == null) {
            return;
        }
        service.updateUsage();
        long time = System.currentTimeMillis();
        String state = playbackStateStatesUtil.toString(playbackState.getState());
        try {
            JSONObject data = new JSONObject();
            data.put(playbackStateStatesUtil.STATE, state);
            data.put("position", playbackState.getPosition());
            MediaEvent mediaEvent = new MediaEvent("playback_state", data, state, time);
            if (mediaInfo == null && playbackStateStatesUtil.isPlaying(state)) {
                start(mediaEvent, time);
            } else if (mediaInfo != null) {
                mediaInfo.add(service, mediaEvent, sb);
                int value = playbackState.getState();
                if (value == PlaybackState.STATE_PAUSED || value == PlaybackState.STATE_STOPPED || value == PlaybackState.STATE_NONE || value == PlaybackState.STATE_ERROR) {
                    end(mediaEvent, time);
                }
            }
            if (mediaInfo != null) {
                mediaInfo.setLastPlaybackState(playbackState.getState(), state);
                mediaInfo.setLastPosition(playbackState.getPosition(), sb);
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        mediaMetadata = metadata;
        if (mediaInfo != null && metadata != null) {
            try {
                applyMetadata(System.currentTimeMillis());
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
    }

    @Override
    public void onSessionDestroyed() {
        onSessionEnded("onActiveSessionsChanged: session destroyed");
        service.removeCallBack(this);
    }

    /**
     * Closes the open record because the session went away.
     */
    public void onSessionEnded(String reason) {
        if (mediaInfo == null) {
            return;
        }
        long time = System.currentTimeMillis();
        try {
            // Its own data: crediting tags the events that end a duration.
            MediaEvent mediaEvent = new MediaEvent(reason, new JSONObject(), time);
            mediaInfo.add(service, mediaEvent, sb);
            end(mediaEvent, time);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    /**
     * An audio focus change, shared by every followed session. A loss while the record's app is in
     * picture in picture ends the record.
     */
    public void onAudioFocusChange(MediaEvent mediaEvent) {
        if (mediaInfo == null) {
            return;
        }
        try {
            mediaInfo.add(service, mediaEvent, sb);
            if (AudioFocusStrings.getInstance().LOSS.equals(mediaEvent.rawData) && mediaInfo.isPictureInPicture(mediaEvent.getTime(), sb)) {
                mediaInfo.add(service, new MediaEvent(mediaEventStrings.AUDIO_LOSS_WHILE_IN_PIP, new JSONObject(), mediaEvent.getTime()), sb);
                end(mediaEvent, mediaEvent.getTime());
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    public void onTransportNotification(boolean shown, long time) {
        if (shown == transportNotification) {
            return;
        }
        transportNotification = shown;
        FDL.d(TAG, (shown ? mediaAppConfigurationStrings.ON_STATUS_BAR_NOTIFICATION_FOUND_TRANSPORT_NOTIFICATION : mediaAppConfigurationStrings.ON_STATUS_BAR_NOTIFICATION_FOUND_TRANSPORT_NOTIFICATION_REMOVED) + " " + packageName);
        if (mediaInfo != null) {
            try {
                addTransportNotification(time);
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Picture in picture of the app's activity starting (shown) or ending.
     */
    public void onPictureInPicture(boolean shown, long time) {
        String state = shown ? "true" : "false";
        if (state == pictureInPicture) {
            return;
        }
        pictureInPicture = state;
        if (mediaInfo != null) {
            try {
                addPictureInPicture(time);
                if (!shown) {
                    mediaInfo.add(service, new MediaEvent(mediaEventStrings.PIP_CLASS_END_EVENT, new JSONObject(), time), sb);
                }
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
    }

    private void start(MediaEvent playingEvent, long time) throws Exception {
        MediaAppConfiguration mediaAppConfiguration = MeterSdk.getMediaAppConfigurations().get(packageName);
        if (mediaAppConfiguration.ignored) {
            FDL.d(TAG, mediaAppConfigurationStrings.HANDLE_MEDIA_INFO_IGNORING_PACKAGE + packageName);
            return;
        }
        mediaInfo = new MediaInfo(service, packageName, nextId(service), mediaAppConfiguration, sb);
        mediaInfo.setMediaControllerCallBack(this);
        MediaInfo previous = delayedMediaProcessor.take(packageName);
        if (previous != null) {
            List<String> reasons = new ArrayList<>();
            if (previous.isForeground(time)) {
                reasons.add(mediaAppConfigurationStrings.CONTINUE_APP_THAT_IS_STILL_IN_A_RESUME_STATE);
            }
            if (previous.isOutOfApp(time, sb)) {
                reasons.add(mediaAppConfigurationStrings.CONTINUE_ON_OUT_OF_APP);
            }
            mediaInfo.continueMediaInfo(service, previous, false, Collections.singletonList(playingEvent), reasons, sb);
            delayedMediaProcessor.removeRecovery(service, previous);
        } else {
            mediaInfo.add(service, playingEvent, sb);
            if (mediaAppConfiguration.isValidForDuration(mediaInfo, playingEvent, sb)) {
                mediaInfo.setStartTime(service, playingEvent, time, mediaAppConfigurationStrings.HANDLE_MEDIA_INFO + playingEvent.rawData, sb);
            }
        }
        MediaController.PlaybackInfo playbackInfo = mediaController.getPlaybackInfo();
        if (playbackInfo != null && playbackInfo.getAudioAttributes() != null) {
            mediaInfo.setContentType(service, AudioAttributesContentTypeUtil.getInstance().toString(playbackInfo.getAudioAttributes().getContentType()), sb);
        }
        if (mediaMetadata != null) {
            applyMetadata(time);
        }
        // A continued record took the states over from the one before it, as far as they still
        // hold (it takes no picture in picture whose time the one before it counted).
        if (transportNotification != (previous != null && mediaInfo.isTransportNotification(time, sb))) {
            addTransportNotification(time);
        }
        if ((pictureInPicture == "true") != (previous != null && mediaInfo.isPictureInPicture(time, sb))) {
            addPictureInPicture(time);
        }
    }

    private void end(MediaEvent endEvent, long time) throws JSONException {
        MediaInfo ended = mediaInfo;
        mediaInfo = null;
        if (ended.getStartTime() == Long.MAX_VALUE) {
            FDL.d(TAG, mediaAppConfigurationStrings.DID_NOT_PROCESS + packageName);
            delayedMediaProcessor.removeRecovery(service, ended);
            return;
        }
        ended.setEndTime(service, endEvent, time, sb);
        ended.addDuration(new Duration(ended.getStartTime(), time));
        delayedMediaProcessor.add(service, ended);
    }

    private void applyMetadata(long time) throws JSONException {
        MediaAppConfiguration mediaAppConfiguration = mediaInfo.getMediaAppConfiguration();
        JSONObject data = new JSONObject();
        data.put("title", mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        if (mediaAppConfiguration.advertDetector.isAdvert(mediaMetadata)) {
            mediaInfo.add(service, new MediaEvent("advert_metadata", data, time), sb);
            return;
        }
        mediaInfo.add(service, new MediaEvent("metadata", data, time), sb);
        mediaAppConfiguration.metadataMediaAppConfiguration.apply(service, mediaInfo, mediaMetadata, sb);
    }

    private void addTransportNotification(long time) throws JSONException {
        String state = transportNotification ? "true" : "false";
        JSONObject data = new JSONObject();
        data.put(mediaEventStrings.STATE, state);
        mediaInfo.add(service, new MediaEvent("transport_notification", data, state, time), sb);
        mediaInfo.addTransportNotification(service, time, state, sb);
    }

    private void addPictureInPicture(long time) throws JSONException {
        JSONObject data = new JSONObject();
        data.put(mediaEventStrings.STATE, pictureInPicture);
        mediaInfo.add(service, new MediaEvent("picture_in_picture", data, pictureInPicture, time), sb);
        mediaInfo.addPictureInPicture(service, time, pictureInPicture, sb);
    }

    /**
     * A media record id that no earlier record of this device had.
     */
    private static synchronized int nextId(Context context) {
        MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
        int id = meterSdkParams.getIntPref(context, MEDIA_INFO_ID, 0) + 1;
        meterSdkParams.putIntPref(context, MEDIA_INFO_ID, id);
        return id;
    }
}
