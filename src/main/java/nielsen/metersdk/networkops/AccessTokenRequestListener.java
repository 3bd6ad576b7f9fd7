package nielsen.metersdk.networkops;

/**
 * Hears how a request for an access token ended, and when the server refused the token in use.
 */
public interface AccessTokenRequestListener {
    void onExpiredToken();

    void onInvalidToken();

    void onTokenRequestError(Exception error, int maxAttempts, int responseCode);

    void onRequestCompleted(ResponseAccessToken responseAccessToken, int maxAttempts, int responseCode);

    void onRetriesExpired(String type, int retryMinutes);
}
