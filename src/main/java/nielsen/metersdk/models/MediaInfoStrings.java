package nielsen.metersdk.models;

/**
 * The names of a media record's duration fields.
 */
public class MediaInfoStrings {
    private static final MediaInfoStrings instance = new MediaInfoStrings();

    public final String DURATION = "duration";
    public final String TOTAL_DURATION = "total_duration";

    public static MediaInfoStrings getInstance() {
        return instance;
    }
}
