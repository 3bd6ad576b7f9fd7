package nielsen.metersdk.models;

/**
 * The episode fields of a media session's metadata.
 */
public class SimpleMetadata {
    public String episodeName;
    public String season;
    public String episodeNumber;
    public String reason;
    public boolean continued;

    /**
     * Takes over the episode fields; whether this record continues another stays its own.
     */
    public void set(SimpleMetadata simpleMetadata) {
        episodeName = simpleMetadata.episodeName;
        season = simpleMetadata.season;
        episodeNumber = simpleMetadata.episodeNumber;
        reason = simpleMetadata.reason;
    }
}
