package nielsen.metersdk.utilities;

/**
 * Replaces '+' and '/' with '.' and '_' and back. Exposes a singleton instance.
 */
public class HTMLEscape {
    private static final HTMLEscape instance = new HTMLEscape();
    private final String[] ESCAPED_CHARS = {"+", "/"};
    private final String[] ESCAPED_STRINGS = {".", "_"};

    /**
     * Get instance.
     * @return HTML escape object.
     */
    public static HTMLEscape getInstance() {
        return instance;
    }

    /**
     * @param string with escaped chars
     * @return unescaped string
     */
    public String unescape(String string) {
        // Pairs are matched by index, so both arrays must keep the same length and order.
        for (int i = 0; i < ESCAPED_CHARS.length; ++i) {
            // Input that already held '.' or '_' does not survive a round trip: unescape("a.b")
            // gives "a+b".
            string = string.replace(ESCAPED_STRINGS[i], ESCAPED_CHARS[i]);
        }
        return string;
    }

    /**
     * @param string with nonescaped chars
     * @return escaped string
     */
    public String escape(String string) {
        for (int i = 0; i < ESCAPED_CHARS.length; ++i) {
            string = string.replace(ESCAPED_CHARS[i], ESCAPED_STRINGS[i]);
        }
        return string;
    }
}
