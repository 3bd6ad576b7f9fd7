package nielsen.metersdk.utilities;

/**
 * Separators shared by the meter SDK's strings.
 */
public class CommonSeps {
    private static final CommonSeps instance = new CommonSeps();

    public static CommonSeps getInstance() {
        return instance;
    }
}
