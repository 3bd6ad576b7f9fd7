package nielsen.metersdk;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;

/**
 * Records the app's analytics events (gateway and region events) in the diagnostic log. No
 * analytics service is in this build.
 */
public class FirebaseEventsUtil {
    private static final FirebaseEventsUtil instance = new FirebaseEventsUtil();

    public static FirebaseEventsUtil getInstance() {
        return instance;
    }

    public void logGatewayEvent(Context context, String tag, String event, String householdId, String gatewayId,
                                String meterId, String status) {
        FDL.d(tag, event + ": household_id=" + householdId + ", gateway_id=" + gatewayId + ", meter_id=" + meterId
                + ", status=" + status);
    }

    public void logRegionEvent(Context context, String tag, String event, String region) {
        FDL.d(tag, event + ": region=" + region);
    }
}
