package nielsen.metersdk.meters.media.metadata;

import android.media.MediaMetadata;

public class MetadataMediaAppConfigurationFactory {
    private static final MetadataMediaAppConfigurationFactory instance = new MetadataMediaAppConfigurationFactory();

    // The album names the show and the title the episode; disc and track number stand for season
    // and episode number.
    public final MetadataMediaAppConfiguration DEFAULT_METADATA_MEDIA_APP_CONFIGURATION = new MetadataMediaAppConfiguration(
            MediaMetadata.METADATA_KEY_ALBUM, MediaMetadata.METADATA_KEY_TITLE, MediaMetadata.METADATA_KEY_DISC_NUMBER, MediaMetadata.METADATA_KEY_TRACK_NUMBER);

    public static MetadataMediaAppConfigurationFactory getInstance() {
        return instance;
    }
}
