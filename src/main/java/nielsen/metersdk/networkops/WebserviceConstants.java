package nielsen.metersdk.networkops;

import android.content.Context;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Values sent with the requests to the servers.
 */
public class WebserviceConstants {
    public static class RequestParam {
        public static final String USER_AGENT_VALUE = "Android meter SDK";

        /**
         * The authorization id that the server set for the requests, "" until it does.
         */
        public static String getBusinessUnitAuthId(Context context, String businessUnit) {
            return MeterSdkParams.getInstance().getStringPref(context, "x-odm-authorization-id", "");
        }
    }
}
