package nielsen.metersdk.localvpn.parser;

import java.util.regex.Matcher;

/**
 * Matches text against a Regex.
 */
public class RegexUtil {
    private static final RegexUtil instance = new RegexUtil();
    private static final String[] NO_MATCH = new String[0];

    public static RegexUtil getInstance() {
        return instance;
    }

    /**
     * The first match in input: the whole match, then each group (so a match of an expression with
     * a group has two parts); no parts when nothing matches. groups is filled when it has room,
     * else a new array is returned; builder is left holding the whole match.
     */
    public String[] match(String input, Regex regex, String[] groups, StringBuilder builder) {
        Matcher matcher = regex.pattern.matcher(input);
        if (!matcher.find()) {
            return NO_MATCH;
        }
        int count = matcher.groupCount() + 1;
        String[] result = groups != null && groups.length >= count ? groups : new String[count];
        for (int index = 0; index < count; index++) {
            result[index] = matcher.group(index);
        }
        builder.setLength(0);
        builder.append(result[0]);
        return result;
    }
}
