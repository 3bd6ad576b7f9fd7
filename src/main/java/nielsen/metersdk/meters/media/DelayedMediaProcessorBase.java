package nielsen.metersdk.meters.media;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbConstants;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.config.MediaAppConfigurationStrings;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Holds each ended media session for DELAYED_PROCESSING_TIME, so that playback resuming in that
 * time continues it, and then credits it: its duration is selected and, when it is kept and long
 * enough, the record goes into the media_measurement table for the collector. Either way its
 * recovery rows go.
 */
public class DelayedMediaProcessorBase {
    private static final String TAG = "NGM:DelayedMediaProcessor";

    private final MediaAppConfigurationStrings strings = MediaAppConfigurationStrings.getInstance();
    private final MediaMagicNumbers mediaMagicNumbers = MediaMagicNumbers.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, MediaInfo> delayed = new HashMap<>();
    private final Map<String, Runnable> runnables = new HashMap<>();

    public synchronized void add(Context context, MediaInfo mediaInfo) {
        String packageName = mediaInfo.getPackageName();
        FDL.d(TAG, strings.HANDLE_MEDIA_INFO_AS_DELAYED + " " + packageName + " " + strings.DELAYING);
        Runnable runnable = () -> {
            synchronized (this) {
                delayed.remove(packageName);
                runnables.remove(packageName);
            }
            process(context, mediaInfo);
        };
        delayed.put(packageName, mediaInfo);
        runnables.put(packageName, runnable);
        handler.postDelayed(runnable, mediaMagicNumbers.DELAYED_PROCESSING_TIME);
    }

    /**
     * Takes packageName's ended session back to be continued, or gives null.
     */
    public synchronized MediaInfo take(String packageName) {
        Runnable runnable = runnables.remove(packageName);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        return delayed.remove(packageName);
    }

    /**
     * Credits every session that still waits, as when the meter stops.
     */
    public void processAll(Context context) {
        for (String packageName : delayed.keySet().toArray(new String[0])) {
            MediaInfo mediaInfo = take(packageName);
            if (mediaInfo != null) {
                process(context, mediaInfo);
            }
        }
    }

    public void process(Context context, MediaInfo mediaInfo) {
        StringBuilder sb = new StringBuilder();
        try {
            long now = System.currentTimeMillis();
            mediaInfo.getMediaAppConfiguration().durationSelection.update(context, mediaInfo, FDL.DIAGNOSTIC(), now, sb);
            long minimum = MeterSdkParams.getInstance().getLongPref(context, MeterSdkNames.getInstance().DISABLE_MEDIA_MEASUREMENT_SENDING_WITH_DURATION_LESS_THAN, mediaMagicNumbers.MINIMUM_DURATION);
            if (mediaInfo.getDurationAsString() != null && mediaInfo.getDuration() > 0 && mediaInfo.getDuration() >= minimum) {
                mediaInfo.tagMediaEventsAsUsedInDuration();
                mediaInfo.setType(context, strings.CREDITED);
                mediaInfo.appendSummary(now);
                ContentValues contentValues = new ContentValues();
                mediaInfo.append(context, contentValues);
                DbAdapter.getDbAdapter(context).insertData(DbConstants.Tables.MEDIA_MEASUREMENT, contentValues);
                FDL.d(TAG, strings.HANDLE_MEDIA_INFO_AS_EVENT + mediaInfo.toString(sb, strings.FINISHED));
            } else {
                FDL.d(TAG, strings.HANDLE_MEDIA_INFO_AS_EVENT + mediaInfo.toString(sb, strings.EXCLUDED));
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        removeRecovery(context, mediaInfo);
    }

    /**
     * Deletes the recovery rows of a session that is credited, excluded or continued by another.
     */
    public void removeRecovery(Context context, MediaInfo mediaInfo) {
        String[] id = new String[]{Integer.toString(mediaInfo.getId())};
        for (String table : DbConstants.MEDIA_MEASUREMENT_EXISTING_TABLES) {
            DbAdapter.getDbAdapter(context).deleteData(table, DbConstants.ID + " = ?", id);
        }
    }

    /**
     * Whether a session of another package (or, when strict, any other session) was already
     * credited with one of these events: the audio focus events, which all followed sessions
     * share, carry the sessions credited with them (MediaInfo.tagMediaEventsAsUsedInDuration) under
     * their package names.
     */
    public boolean isCreditingError(MediaInfo mediaInfo, List<MediaEvent> mediaEvents, boolean strict, StringBuilder sb) throws JSONException {
        for (MediaEvent mediaEvent : mediaEvents) {
            JSONObject data = mediaEvent.getData();
            for (Iterator<String> packageNames = data.keys(); packageNames.hasNext(); ) {
                String packageName = packageNames.next();
                JSONArray uses = data.optJSONArray(packageName);
                for (int i = 0; uses != null && i < uses.length(); i++) {
                    JSONObject use = uses.optJSONObject(i);
                    if (use != null && use.has(strings.WAS_USED_FOR_DURATION)
                            && (!packageName.equals(mediaInfo.getPackageName()) || (strict && use.getInt("id") != mediaInfo.getId()))) {
                        sb.delete(0, sb.length());
                        sb.append(strings.HANDLE_MEDIA_INFO_DELAYED_AND_EXCLUDED).append(" ").append(strings.EXCLUDED_BY_DUPLICATE_CREDITING_ERROR).append(" ").append(packageName);
                        FDL.d(TAG, sb.toString());
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
