package nielsen.metersdk.meters.media.advertisement;

import android.media.MediaMetadata;

import java.util.Locale;

/**
 * Tells an advert from the content by the words of its title; with no words, nothing is an advert.
 */
public class AdvertDetector {
    private final String[] titleWords;

    public AdvertDetector(String... titleWords) {
        this.titleWords = titleWords;
    }

    public boolean isAdvert(MediaMetadata mediaMetadata) {
        CharSequence title = mediaMetadata.getText(MediaMetadata.METADATA_KEY_TITLE);
        if (title == null) {
            return false;
        }
        String lowerTitle = title.toString().toLowerCase(Locale.ROOT);
        for (String word : titleWords) {
            if (lowerTitle.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
