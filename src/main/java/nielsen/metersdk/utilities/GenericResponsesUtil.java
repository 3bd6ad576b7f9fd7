/*
 * Adds descriptions for six HTTP status codes to the PLV_RESPONSES map inherited from Responses.
 * The entries are filled in once, when the shared instance is built.
 */
package nielsen.metersdk.utilities;

import java.net.HttpURLConnection;

/**
 * Extend responses with generic server response descriptions.
 */
public class GenericResponsesUtil extends Responses {
    private static final GenericResponsesUtil instance = new GenericResponsesUtil();

    /**
     * Get instance.
     * @return generic responses util.
     */
    public static GenericResponsesUtil getInstance() {
        return instance;
    }

    /**
     * The constructor is private, so these entries are added only by the single static instance.
     */
    private GenericResponsesUtil() {
        PLV_RESPONSES.put(HttpURLConnection.HTTP_BAD_REQUEST, "BAD_REQUEST/SC_LDAP_ERROR");                // 400
        PLV_RESPONSES.put(HttpURLConnection.HTTP_UNAUTHORIZED, "UNAUTHORIZED/SC_INCORRECT_CREDENTIALS");   // 401
        PLV_RESPONSES.put(HttpURLConnection.HTTP_FORBIDDEN, "FORBIDDEN/SC_MAIL_VERIFICATION_NEEDED");      // 403
        PLV_RESPONSES.put(HttpURLConnection.HTTP_BAD_METHOD, "BAD_METHOD/SC_PANELIST_VALIDATION_ERROR");   // 405
        PLV_RESPONSES.put(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "NOT_ACCEPTABLE/SC_NOT_ACCEPTABLE");      // 406
        // HTTP_UNAVAILABLE is status 503.
        PLV_RESPONSES.put(HttpURLConnection.HTTP_UNAVAILABLE, "UNAVAILABLE/SERVICE_UNAVAILABLE");
    }
}
