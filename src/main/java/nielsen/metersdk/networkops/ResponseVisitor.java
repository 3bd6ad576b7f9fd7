package nielsen.metersdk.networkops;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CrashlyticsUtil;

/**
 * Acts on a server's answer. This one only logs it; the subclasses act on their requests' answers.
 */
public class ResponseVisitor {
    protected final String TAG;
    protected final Context context;
    protected final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();

    public ResponseVisitor(String tag, Context context) {
        this.TAG = tag;
        this.context = context;
    }

    public void handleResponse(ResponseBase responseBase, int onTokenFetchedBehavior, int maxBehavior) {
        FDL.d(TAG, "handleResponse: " + responseBase + ", behavior: " + onTokenFetchedBehavior);
    }
}
