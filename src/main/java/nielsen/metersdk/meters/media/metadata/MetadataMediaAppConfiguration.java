package nielsen.metersdk.meters.media.metadata;

import android.content.Context;
import android.media.MediaMetadata;

import org.json.JSONException;

import nielsen.metersdk.models.MediaInfo;

/**
 * Which of a media session's metadata keys give the record's show, episode name, season and
 * episode number. Every text and number of the metadata is also kept under its own key.
 */
public class MetadataMediaAppConfiguration {
    private final String showKey;
    private final String episodeNameKey;
    private final String seasonKey;
    private final String episodeNumberKey;

    public MetadataMediaAppConfiguration(String showKey, String episodeNameKey, String seasonKey, String episodeNumberKey) {
        this.showKey = showKey;
        this.episodeNameKey = episodeNameKey;
        this.seasonKey = seasonKey;
        this.episodeNumberKey = episodeNumberKey;
    }

    public void apply(Context context, MediaInfo mediaInfo, MediaMetadata mediaMetadata, StringBuilder sb) throws JSONException {
        mediaInfo.clearRawMetadata();
        for (String key : mediaMetadata.keySet()) {
            String value = getValue(mediaMetadata, key);
            if (value != null) {
                mediaInfo.add(context, key, value);
            }
        }
        String show = getValue(mediaMetadata, showKey);
        if (show != null) {
            mediaInfo.setShow(context, show);
        }
        String episodeName = getValue(mediaMetadata, episodeNameKey);
        if (episodeName != null) {
            mediaInfo.setEpisodeName(context, episodeName, sb);
        }
        String season = getValue(mediaMetadata, seasonKey);
        if (season != null) {
            mediaInfo.setSeason(context, season);
        }
        String episodeNumber = getValue(mediaMetadata, episodeNumberKey);
        if (episodeNumber != null) {
            mediaInfo.setEpisodeNumber(context, episodeNumber);
        }
    }

    /**
     * The key's text, or its number (a number of 0 counts as not given), or null.
     */
    private String getValue(MediaMetadata mediaMetadata, String key) {
        if (!mediaMetadata.containsKey(key)) {
            return null;
        }
        CharSequence text = mediaMetadata.getText(key);
        if (text != null) {
            return text.toString();
        }
        long number = mediaMetadata.getLong(key);
        return number != 0 ? Long.toString(number) : null;
    }
}
