package nielsen.metersdk.meters;

/**
 * Values shared by the meters.
 */
public class MeterConstants {
    private static final MeterConstants instance = new MeterConstants();

    public static MeterConstants getInstance() {
        return instance;
    }
}
