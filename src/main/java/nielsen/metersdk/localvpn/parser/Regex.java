package nielsen.metersdk.localvpn.parser;

import java.util.regex.Pattern;

/**
 * A regular expression, compiled once.
 */
public class Regex {
    final Pattern pattern;

    public Regex(String expression) {
        pattern = Pattern.compile(expression);
    }
}
