package nielsen.metersdk.utilities;

/**
 * Separators shared by the meter SDK's strings.
 */
public class CommonSeps {
    private static final CommonSeps instance = new CommonSeps();

    public final String COLON = ":";
    public final String COMMA_SEP = ",";
    public final String SEMICOLON_SEP = ";";
    public final String SPACE = " ";
    public final String EQU = "=";
    // Written between the data chunks of a data file.
    public final String CS = ",";

    public static CommonSeps getInstance() {
        return instance;
    }
}
