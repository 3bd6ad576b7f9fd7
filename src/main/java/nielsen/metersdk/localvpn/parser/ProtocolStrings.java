package nielsen.metersdk.localvpn.parser;

/**
 * The string holder of the protocol parsers; WebViewUtil keeps its instance.
 */
public class ProtocolStrings {
    private static final ProtocolStrings instance = new ProtocolStrings();

    public static ProtocolStrings getInstance() {
        return instance;
    }

    private ProtocolStrings() {
    }
}
