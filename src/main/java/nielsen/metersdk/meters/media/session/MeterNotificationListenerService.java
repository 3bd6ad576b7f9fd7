package nielsen.metersdk.meters.media.session;

import android.app.Notification;
import android.app.usage.UsageEvents;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.NotificationUtil;
import nielsen.metersdk.meters.media.DelayedMediaProcessorFactory;
import nielsen.metersdk.meters.media.audio.AudioFocusStrings;
import nielsen.metersdk.meters.media.audio.attributes.AudioAttributesUtil;
import nielsen.metersdk.meters.media.config.MediaAppConfigurationStrings;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.SimpleAppUsageFactory;

/**
 * The media meter. Once the user grants notification access, the system binds this listener; it
 * then follows every active media session through a MediaControllerCallBack, turns the device's
 * audio playback starting and stopping into audio focus events, the apps' media notifications into
 * transport notification states and their picture-in-picture activities (from the usage events)
 * into picture-in-picture states. Ended records are credited into the event database.
 */
public class MeterNotificationListenerService extends NotificationListenerService {
    private static final String TAG = "NGM:MeterNotificationListenerService";

    private final MediaSessionManagerUtil mediaSessionManagerUtil = MediaSessionManagerUtil.getInstance();
    private final MediaAppConfigurationStrings mediaAppConfigurationStrings = MediaAppConfigurationStrings.getInstance();
    private final Map<String, MediaControllerCallBack> callBacks = new HashMap<>();
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = this::onActiveSessionsChanged;
    private final AudioManager.AudioPlaybackCallback audioPlaybackCallback = new AudioManager.AudioPlaybackCallback() {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            onAudioPlaybackChanged(configs);
        }
    };
    private boolean connected;
    private boolean audioPlaying;

    @Override
    public void onCreate() {
        super.onCreate();
        MeterSdk.getMediaAppConfigurations().update(this);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        FDL.d(TAG, "onListenerConnected");
        if (!mediaSessionManagerUtil.addOnActiveSessionsChangedListener(this, sessionsListener)) {
            return;
        }
        connected = true;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.registerAudioPlaybackCallback(audioPlaybackCallback, new Handler(Looper.getMainLooper()));
        audioPlaying = !audioManager.getActivePlaybackConfigurations().isEmpty();
        onActiveSessionsChanged(mediaSessionManagerUtil.getActiveSessions(this));
    }

    @Override
    public void onListenerDisconnected() {
        FDL.d(TAG, "onListenerDisconnected");
        stop();
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Closes the open records and credits every ended one.
     */
    private void stop() {
        if (!connected) {
            return;
        }
        connected = false;
        mediaSessionManagerUtil.removeOnActiveSessionsChangedListener(this, sessionsListener);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioPlaybackCallback(audioPlaybackCallback);
        for (MediaControllerCallBack callBack : new ArrayList<>(callBacks.values())) {
            callBack.onSessionEnded("onActiveSessionsChanged: listener disconnected");
            removeCallBack(callBack);
        }
        DelayedMediaProcessorFactory.getInstance().processAll(this);
    }

    /**
     * Follows the first (most recent) active session of each package; a followed session that is
     * no longer active ends its record, also when its package has a new session.
     */
    void onActiveSessionsChanged(List<MediaController> controllers) {
        updateUsage();
        Map<String, MediaController> active = new HashMap<>();
        for (MediaController controller : controllers) {
            active.putIfAbsent(controller.getPackageName(), controller);
        }
        for (MediaControllerCallBack callBack : new ArrayList<>(callBacks.values())) {
            MediaController controller = active.get(callBack.getPackageName());
            if (controller == null || !controller.getSessionToken().equals(callBack.getMediaController().getSessionToken())) {
                callBack.onSessionEnded("onActiveSessionsChanged: session removed");
                removeCallBack(callBack);
            }
        }
        for (MediaController controller : active.values()) {
            String packageName = controller.getPackageName();
            if (!callBacks.containsKey(packageName)) {
                FDL.d(TAG, "onActiveSessionsChanged - following " + packageName);
                MediaControllerCallBack callBack = new MediaControllerCallBack(this, controller);
                callBacks.put(packageName, callBack);
                controller.registerCallback(callBack, new Handler(Looper.getMainLooper()));
                callBack.onPlaybackStateChanged(controller.getPlaybackState());
            }
        }
    }

    void removeCallBack(MediaControllerCallBack callBack) {
        if (callBacks.get(callBack.getPackageName()) == callBack) {
            callBacks.remove(callBack.getPackageName());
            callBack.getMediaController().unregisterCallback(callBack);
        }
    }

    /**
     * Audio playback of any app starting (GAIN) or all of it stopping (LOSS), handed to every
     * followed session.
     */
    void onAudioPlaybackChanged(List<AudioPlaybackConfiguration> configs) {
        boolean playing = !configs.isEmpty();
        if (playing == audioPlaying) {
            return;
        }
        audioPlaying = playing;
        updateUsage();
        try {
            AudioFocusStrings audioFocusStrings = AudioFocusStrings.getInstance();
            JSONObject data = new JSONObject();
            String focusChange = playing ? audioFocusStrings.GAIN : audioFocusStrings.LOSS;
            data.put(audioFocusStrings.FOCUS_CHANGE, focusChange);
            JSONArray attributes = new JSONArray();
            for (AudioPlaybackConfiguration config : configs) {
                attributes.put(AudioAttributesUtil.getInstance().toJSON(config.getAudioAttributes()));
            }
            data.put("audio_attributes", attributes);
            MediaEvent mediaEvent = new MediaEvent("onAudioFocusChange - focusChange: ", data, focusChange, System.currentTimeMillis(), new ArrayList<>(callBacks.keySet()));
            for (MediaControllerCallBack callBack : new ArrayList<>(callBacks.values())) {
                callBack.onAudioFocusChange(mediaEvent);
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationUtil.getInstance().getStatusBarNotificationsPerPackage()
                .computeIfAbsent(sbn.getPackageName(), p -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(sbn);
        onTransportNotification(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        onTransportNotification(sbn, false);
    }

    /**
     * A media style notification (one that names a media session) is the app's transport
     * notification.
     */
    private void onTransportNotification(StatusBarNotification sbn, boolean shown) {
        MediaControllerCallBack callBack = callBacks.get(sbn.getPackageName());
        if (callBack != null && sbn.getNotification().extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
            updateUsage();
            callBack.onTransportNotification(shown, System.currentTimeMillis());
        }
    }

    /**
     * Reads the new usage events: the apps' foreground times, and their picture-in-picture
     * activities showing (resumed or paused) or gone (stopped).
     */
    void updateUsage() {
        for (UsageEvents.Event event : SimpleAppUsageFactory.getInstance().update(this)) {
            String className = event.getClassName() == null ? "" : event.getClassName().toLowerCase(Locale.ROOT);
            MediaControllerCallBack callBack = callBacks.get(event.getPackageName());
            if (callBack != null && (className.contains(mediaAppConfigurationStrings.PIP) || className.contains(mediaAppConfigurationStrings.PICTURE_IN_PICTURE))) {
                int type = event.getEventType();
                if (type == UsageEvents.Event.ACTIVITY_RESUMED || type == UsageEvents.Event.ACTIVITY_PAUSED) {
                    callBack.onPictureInPicture(true, event.getTimeStamp());
                } else if (type == UsageEvents.Event.ACTIVITY_STOPPED) {
                    callBack.onPictureInPicture(false, event.getTimeStamp());
                }
            }
        }
    }
}
