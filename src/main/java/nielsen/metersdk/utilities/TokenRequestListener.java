package nielsen.metersdk.utilities;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.networkops.AccessTokenRequestListener;
import nielsen.metersdk.networkops.ResponseAccessToken;
import nielsen.metersdk.networkops.ResponseVisitor;

/**
 * The token handling of a request: holds the visitor for the request's answers and passes every
 * token event on to the listener that the app attaches (none until it does).
 */
public class TokenRequestListener implements AccessTokenRequestListener {
    private final String TAG = "NMS:TokenRequestListener";
    private final ResponseVisitor responseVisitor;
    private final String eventLogKey;
    private AccessTokenRequestListener listener = NoAccessTokenRequestListener.getInstance();

    public TokenRequestListener(Context context, ResponseVisitor responseVisitor, String eventLogKey) {
        this.responseVisitor = responseVisitor;
        this.eventLogKey = eventLogKey;
    }

    public ResponseVisitor getResponseVisitor() {
        return responseVisitor;
    }

    public void setListener(AccessTokenRequestListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = NoAccessTokenRequestListener.getInstance();
    }

    @Override
    public void onExpiredToken() {
        FDL.d(TAG, "onExpiredToken " + eventLogKey);
        listener.onExpiredToken();
    }

    @Override
    public void onInvalidToken() {
        FDL.d(TAG, "onInvalidToken " + eventLogKey);
        listener.onInvalidToken();
    }

    @Override
    public void onTokenRequestError(Exception error, int maxAttempts, int responseCode) {
        FDL.e(TAG, "onTokenRequestError " + eventLogKey, error);
        listener.onTokenRequestError(error, maxAttempts, responseCode);
    }

    @Override
    public void onRequestCompleted(ResponseAccessToken responseAccessToken, int maxAttempts, int responseCode) {
        FDL.d(TAG, "onRequestCompleted " + eventLogKey);
        listener.onRequestCompleted(responseAccessToken, maxAttempts, responseCode);
    }

    @Override
    public void onRetriesExpired(String type, int retryMinutes) {
        FDL.d(TAG, "onRetriesExpired " + eventLogKey + " " + type);
        listener.onRetriesExpired(type, retryMinutes);
    }
}
