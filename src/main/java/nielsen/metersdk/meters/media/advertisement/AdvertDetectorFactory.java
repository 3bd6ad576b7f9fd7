package nielsen.metersdk.meters.media.advertisement;

public class AdvertDetectorFactory {
    private static final AdvertDetectorFactory instance = new AdvertDetectorFactory();

    public final AdvertDetector DEFAULT_ADVERT_NON_DETECTION = new AdvertDetector();
    public final AdvertDetector DEFAULT_ADVERT_DETECTION = new AdvertDetector("advertisement", "sponsored");

    public static AdvertDetectorFactory getInstance() {
        return instance;
    }
}
