package nielsen.metersdk.utilities;

import android.content.Context;

/**
 * The access token that the servers gave, kept in MeterSdkPreferences with its expiry time.
 */
public class TokenUtil {
    private static final TokenUtil instance = new TokenUtil();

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
}
