package nielsen.metersdk.meters.media.validation;

public class MediaValidatorFactory {
    private static final MediaValidatorFactory instance = new MediaValidatorFactory();

    public final MediaValidator DEFAULT_MEDIA_VALIDATOR = new MediaValidator();

    public static MediaValidatorFactory getInstances() {
        return instance;
    }
}
