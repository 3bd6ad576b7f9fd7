/*
 * Static helpers that read and write typed values in one private SharedPreferences file, together
 * with the key names used for API credentials and token expiry. Every write uses commit(), which
 * stores the file synchronously and blocks the caller until it is written; the success result is
 * discarded.
 */
package nielsen.metersdk.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class MeterSdkPreferences {
    /**
     * Shared key names; all of them live in the same file, so clear removes each of them.
     */
    public static final String PK_ACCESS_TOKEN_TIME_OUT = "access_token_expiration";
    public static final String PK_ACCESS_TOKEN_TIME_OUT_ALMOST_EXPIRED = "access_token_expiration_almost_expired";
    public static final String PK_AK = "prefKey_apiKey";
    public static final String PK_AT = "prefKey_accessToken";
    public static final String PK_REG_ID = "prefKey_regId";
    public static final String PK_APP = "prefKey_appName";
    public static final String PK_FCM_ID = "prefKey_fcmId";
    public static final String PK_RT = "prefKey_refreshToken";

    /**
     * Name of the preference file; every method reads and writes only this file.
     */
    private static final String PREF_KEY = "MeterSdkPreferences";
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue){
         return getPreferences(context).getString(key, defValue);
    }
    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }


    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Removes every key in the file at once, including the stored tokens and expiry times, not
     * only the keys declared above.
     */
    public static void clear(Context context){
        getPreferences(context).edit().clear().commit();
    }

}
