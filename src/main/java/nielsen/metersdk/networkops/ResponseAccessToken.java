package nielsen.metersdk.networkops;

/**
 * The server's answer to an access token request.
 */
public class ResponseAccessToken extends ResponseBase {
    public ResponseAccessToken(int responseCode) {
        super(responseCode, null, 0);
    }
}
