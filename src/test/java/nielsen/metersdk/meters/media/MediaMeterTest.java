package nielsen.metersdk.meters.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Collections;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.meters.media.session.MeterNotificationListenerService;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The media meter as the system runs it: the notification listener is created and connected, and
 * apps' media sessions (Robolectric's media session shadows) play, pause and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMeterTest {
    private static final String VIDEO = "com.example.video";
    private static final String LAUNCHER = "com.example.launcher";
    private static final String MINIMUM = "disable_media_measurement_sending_with_duration_less_than";

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<MeterNotificationListenerService> service;

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = LAUNCHER;
        home.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        service = Robolectric.buildService(MeterNotificationListenerService.class).create();
        service.get().onListenerConnected();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private MediaController play(String packageName, MediaMetadata metadata) {
        MediaController controller = new MediaController(context, new MediaSession(context, packageName).getSessionToken());
        shadowOf(controller).setPackageName(packageName);
        if (metadata != null) {
            shadowOf(controller).setMetadata(metadata);
        }
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        setState(controller, PlaybackState.STATE_PLAYING);
        return controller;
    }

    private static void setState(MediaController controller, int state) {
        PlaybackState playbackState = new PlaybackState.Builder().setState(state, 0L, 1f).build();
        shadowOf(controller).setPlaybackState(playbackState);
        shadowOf(controller).executeOnPlaybackStateChanged(playbackState);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's session ends and leaves the active sessions. */
    private void destroy(MediaController controller) {
        shadowOf(controller).executeOnSessionDestroyed();
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
    }

    /** Lets the delayed processor credit the ended records. */
    private static void passDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MediaMagicNumbers.getInstance().DELAYED_PROCESSING_TIME + 1));
    }

    private JSONArray rows(String table) throws Exception {
        JSONArray rows = DbAdapter.getDbAdapter(context).getRows(Collections.emptySet()).optJSONArray(table);
        return rows == null ? new JSONArray() : rows;
    }

    private void setMinimum(long minimum) {
        MeterSdkParams.getInstance().putLongPref(context, MINIMUM, minimum);
    }

    private static JSONObject lastEvent(JSONArray history, String event) throws Exception {
        JSONObject found = null;
        for (int i = 0; i < history.length(); i++) {
            if (history.getJSONObject(i).getString("event").equals(event)) {
                found = history.getJSONObject(i);
            }
        }
        return found;
    }

    @Test
    public void aMediaAppThatPlaysPausesAndStopsGivesOneCreditedRecord() throws Exception {
        setMinimum(200);
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "The Pilot")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "The Show")
                .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 1)
                .build();
        long before = System.currentTimeMillis();
        MediaController controller = play(VIDEO, metadata);
        // The open record is mirrored into the recovery table.
        assertEquals(1, rows("media_measurement_existing").length());
        Thread.sleep(400);
        setState(controller, PlaybackState.STATE_PAUSED);
        long after = System.currentTimeMillis();
        setState(controller, PlaybackState.STATE_STOPPED);
        assertEquals(0, rows("media_measurement").length());
        passDelay();

        JSONArray records = rows("media_measurement");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        assertEquals(VIDEO, record.getString("package_name"));
        assertEquals("credited", record.getString("media_event_type"));
        long start = record.getLong("start_time");
        long end = record.getLong("end_time");
        assertTrue(start >= before && end <= after && end - start >= 400);
        long duration = Long.parseLong(record.getString("duration"));
        assertTrue(duration >= 400 && duration <= end - start);
        JSONObject recordMetadata = new JSONObject(record.getString("metadata"));
        assertEquals("The Pilot", recordMetadata.getString("episode_name"));
        assertEquals("The Show", recordMetadata.getString("show"));
        assertEquals("1", recordMetadata.getString("episode_number"));
        JSONArray history = new JSONArray(record.getString("event_history"));
        assertTrue(history.toString().contains("\"PLAYING\"") && history.toString().contains("\"PAUSED\""));
        // Credited records leave the recovery tables.
        assertEquals(0, rows("media_measurement_existing").length());
        assertEquals(0, rows("media_measurement_existing_event_history").length());
    }

    @Test
    public void playbackThatResumesWithinTheDelayIsOneRecordAndShortOrHomeRecordsAreNotCredited() throws Exception {
        setMinimum(700);
        MediaController controller = play(VIDEO, null);
        Thread.sleep(400);
        setState(controller, PlaybackState.STATE_PAUSED);
        Thread.sleep(200);
        setState(controller, PlaybackState.STATE_PLAYING);
        Thread.sleep(400);
        setState(controller, PlaybackState.STATE_PAUSED);
        passDelay();
        JSONArray records = rows("media_measurement");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        // Both spans of playing, not the pause between them.
        long duration = Long.parseLong(record.getString("duration"));
        long span = record.getLong("end_time") - record.getLong("start_time");
        assertTrue(duration >= 800 && duration <= span - 200);
        assertTrue(new JSONObject(record.getString("metadata")).getBoolean("continued"));
        assertEquals(0, rows("media_measurement_existing").length());

        // The same two spans with the delay passing between them: two records, each too short.
        setState(controller, PlaybackState.STATE_PLAYING);
        Thread.sleep(400);
        setState(controller, PlaybackState.STATE_PAUSED);
        passDelay();
        setState(controller, PlaybackState.STATE_PLAYING);
        Thread.sleep(400);
        setState(controller, PlaybackState.STATE_PAUSED);
        passDelay();
        assertEquals(1, rows("media_measurement").length());

        // Long enough, but from the launcher.
        MediaController launcher = play(LAUNCHER, null);
        Thread.sleep(800);
        setState(launcher, PlaybackState.STATE_PAUSED);
        passDelay();
        assertEquals(1, rows("media_measurement").length());
    }

    private void pictureInPicture(String packageName) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setEventType(UsageEvents.Event.ACTIVITY_PAUSED)
                .setTimeStamp(System.currentTimeMillis()).setPackage(packageName).setClass(packageName + ".PictureInPictureActivity").build());
    }

    private void audio(boolean playing) {
        AudioAttributes movie = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setActivePlaybackConfigurationsFor(playing ? Collections.singletonList(movie) : Collections.emptyList(), true);
    }

    @Test
    public void audioLossInPictureInPictureEndsTheRecordOnce() throws Exception {
        setMinimum(200);
        MediaController controller = play(VIDEO, null);
        audio(true);
        // Audio stops while the app is on screen: the record goes on.
        audio(false);
        audio(true);
        passDelay();
        assertEquals(0, rows("media_measurement").length());

        // Two apps in picture in picture: the one audio loss ends both, and credits only one.
        play("com.example.tv", null);
        pictureInPicture(VIDEO);
        pictureInPicture("com.example.tv");
        Thread.sleep(300);
        long lossTime = System.currentTimeMillis();
        audio(false);
        passDelay();

        JSONArray records = rows("media_measurement");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        assertTrue(record.getLong("end_time") >= lossTime);
        JSONArray history = new JSONArray(record.getString("event_history"));
        assertTrue(lastEvent(history, "audio_loss_while_in_picture_in_picture") != null);
        // The duration was kept for that reason.
        JSONObject kept = null;
        for (int i = 0; i < history.length(); i++) {
            JSONObject data = history.getJSONObject(i).getJSONObject("data");
            if (data.has("negatives")) {
                kept = data;
            }
        }
        assertTrue((kept.get("negatives").toString() + kept.get("positives")).contains("audio_loss_while_in_picture_in_picture"));
        assertEquals(PlaybackState.STATE_PLAYING, controller.getPlaybackState().getState());
    }

    @Test
    public void aContinuedRecordKeepsThePictureInPicture() throws Exception {
        setMinimum(200);
        MediaController controller = play(VIDEO, null);
        audio(true);
        pictureInPicture(VIDEO);
        Thread.sleep(300);
        setState(controller, PlaybackState.STATE_PAUSED);
        setState(controller, PlaybackState.STATE_PLAYING);
        audio(false);
        passDelay();
        JSONArray records = rows("media_measurement");
        assertEquals(1, records.length());
        assertTrue(records.getJSONObject(0).getString("event_history").contains("audio_loss_while_in_picture_in_picture"));
    }

    @Test
    public void aRecordWithoutAPauseCountsOnlyWithItsMediaNotificationShowing() throws Exception {
        setMinimum(200);
        MediaController controller = play(VIDEO, null);
        Thread.sleep(300);
        destroy(controller);
        passDelay();
        // Neither end is in the app or out of it, and only one playback state was seen.
        assertEquals(0, rows("media_measurement").length());

        controller = play(VIDEO, null);
        Bundle extras = new Bundle();
        extras.putParcelable(Notification.EXTRA_MEDIA_SESSION, new MediaSession(context, "notification").getSessionToken());
        Notification notification = new Notification.Builder(context, "media").addExtras(extras).build();
        service.get().onNotificationPosted(new StatusBarNotification(VIDEO, VIDEO, 1, null, Process.myUid(), 0, 0, notification, UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis()));
        Thread.sleep(300);
        destroy(controller);
        passDelay();
        assertEquals(1, rows("media_measurement").length());
    }

    @Test
    public void notificationAccessAnswersFromTheDeviceState() {
        assertTrue(MeterSdk.isDeviceNotificationListenerServiceCapable(context));
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertFalse(MeterSdk.isDeviceNotificationListenerServiceCapable(context));

        String listener = MeterNotificationListenerService.class.getName();
        MeterSdkParams.getInstance().putBoolPref(context, "feature_flag_permission_notification", true);
        assertFalse(PermissionsUtility.getInstance().isNotificationListenerServiceEnabled(context, listener));
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", new ComponentName(context, listener).flattenToString());
        assertTrue(PermissionsUtility.getInstance().isNotificationListenerServiceEnabled(context, listener));
    }
}
