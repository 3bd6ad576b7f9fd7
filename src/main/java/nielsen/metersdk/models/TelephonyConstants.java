package nielsen.metersdk.models;

/**
 * Values of the telephony records.
 */
public class TelephonyConstants {
    private static final TelephonyConstants instance = new TelephonyConstants();

    public final Integer ZERO = 0;

    public static TelephonyConstants getInstance() {
        return instance;
    }
}
