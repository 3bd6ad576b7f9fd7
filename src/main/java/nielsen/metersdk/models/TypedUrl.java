package nielsen.metersdk.models;

/**
 * A URL with the kind of page and the content type it was opened as.
 */
public class TypedUrl {
    public String type;
    public String uri;
    public String contentType;

    /**
     * With withoutQuery set, the URL up to its query or fragment; otherwise the URL as given.
     */
    public static String truncateUrl(String url, boolean withoutQuery) {
        if (url == null || !withoutQuery) {
            return url;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
