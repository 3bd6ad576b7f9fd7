package nielsen.metersdk.localvpn.util;

/**
 * Separators appended to log and name strings.
 */
public class CommonSeps {
    private static final CommonSeps instance = new CommonSeps();

    public static CommonSeps getInstance() {
        return instance;
    }

    public final char COLON = ':';
    public final char SPACE = ' ';
    public final char HYPHEN = '-';
    public final char NEW_LINE = '\n';
    public final String SPACE_STRING = " ";
}
