package nielsen.metersdk.localvpn.parser;

/**
 * Keys of parsed results, shared with the event database (DbConstants reads them).
 */
public class ParserResultStrings {
    private static final ParserResultStrings instance = new ParserResultStrings();

    // Lower case: callers look for it in lower-cased keys.
    public final String DURATION = "duration";
    public final String TOTAL_DURATION = "total_duration";
    public final String MEDIA_URI = "media_uri";

    public static ParserResultStrings getInstance() {
        return instance;
    }
}
