package nielsen.metersdk.meters.media;

/**
 * The times that media measurement waits and requires.
 */
public class MediaMagicNumbers {
    private static final MediaMagicNumbers instance = new MediaMagicNumbers();

    // How long an ended session waits for its playback to resume before it is credited.
    public final long DELAYED_PROCESSING_TIME = 10000L;
    // The shortest duration credited while the server sets no other
    // (disable_media_measurement_sending_with_duration_less_than).
    public final long MINIMUM_DURATION = 3000L;

    public static MediaMagicNumbers getInstance() {
        return instance;
    }
}
