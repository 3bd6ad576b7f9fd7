/*
 * Null-object implementation of the access-token listener: every callback has an empty body, so
 * expiry, invalid tokens, request errors, completion and exhausted retries are all ignored. One
 * shared instance is exposed for use wherever a listener is required but no reaction is wanted.
 */
package nielsen.metersdk.utilities;

import nielsen.metersdk.networkops.AccessTokenRequestListener;
import nielsen.metersdk.networkops.ResponseAccessToken;

public class NoAccessTokenRequestListener implements AccessTokenRequestListener {
    private static final NoAccessTokenRequestListener instance = new NoAccessTokenRequestListener();

    public static NoAccessTokenRequestListener getInstance() {
        return instance;
    }

    @Override
    public void onExpiredToken() {

    }

    @Override
    public void onInvalidToken() {

    }

    @Override
    public void onTokenRequestError(Exception error, int maxAttempts, int responseCode) {

    }

    @Override
    public void onRequestCompleted(ResponseAccessToken responseAccessToken, int maxAttempts, int responseCode) {

    }

    @Override
    public void onRetriesExpired(String type, int retryMinutes) {

    }
}
