package nielsen.metersdk.utilities;

import android.content.Context;

import nielsen.metersdk.networkops.ResponseAccessToken;

/**
 * The access token that the servers gave, kept in MeterSdkPreferences with its expiry time.
 */
public class TokenUtil {
    private static final TokenUtil instance = new TokenUtil();

    /**
     * The servers hand the access token out with the login (PLV) answer.
     */
    public boolean isTokenInPlvResponse = true;

    public static TokenUtil getInstance() {
        return instance;
    }

    /**
     * Returns null when there is no token or it has expired.
     */
    public String getAccessTokenString(Context context) {
        String token = MeterSdkPreferences.getString(context, MeterSdkPreferences.PK_AT, null);
        long expiry = MeterSdkPreferences.getLong(context, MeterSdkPreferences.PK_ACCESS_TOKEN_TIME_OUT, 0);
        if (token == null || System.currentTimeMillis() >= expiry) {
            return null;
        }
        return token;
    }

    /**
     * Whether a token is needed: none is stored, or it has expired.
     */
    public boolean isAccessTokenNeededHere(Context context) {
        return getAccessTokenString(context) == null;
    }

    public String getAccessTokenStringThrowOnNull(Context context) throws Exception {
        String token = getAccessTokenString(context);
        if (token == null) {
            throw new Exception("No access token");
        }
        return token;
    }

    /**
     * Tells the listener whether a valid token is stored. The servers hand out tokens only with the
     * login, so none is requested here.
     */
    public void getAccessTokenNoThrow(Context context, TokenRequestListener listener) {
        if (getAccessTokenString(context) != null) {
            listener.onRequestCompleted(new ResponseAccessToken(200), 0, 200);
        } else {
            listener.onExpiredToken();
        }
    }

    public void setAccessToken(Context context, String token, long expiry) {
        MeterSdkPreferences.putString(context, MeterSdkPreferences.PK_AT, token);
        MeterSdkPreferences.putLong(context, MeterSdkPreferences.PK_ACCESS_TOKEN_TIME_OUT, expiry);
    }
}
