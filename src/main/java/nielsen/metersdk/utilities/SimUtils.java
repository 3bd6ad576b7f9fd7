package nielsen.metersdk.utilities;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

/**
 * The device's SIM subscriptions.
 */
public class SimUtils {
    private static final String TAG = "NMS:SimUtils";

    private final Context context;

    private SimUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SimUtils getInstance(Context context) {
        return new SimUtils(context);
    }

    /**
     * The name of a TelephonyManager phone type.
     */
    public static String getPhoneType(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "NONE";
        }
    }

    /**
     * The active subscriptions; empty without READ_PHONE_STATE.
     */
    public List<SubscriptionInfo> getSubscriptionList() {
        try {
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
            return list != null ? list : Collections.emptyList();
        } catch (SecurityException e) {
            FDL.d(TAG, "getSubscriptionList: no permission");
            return Collections.emptyList();
        }
    }

    public TelephonyManager getTelephonyManager(int subscriptionId) {
        return context.getSystemService(TelephonyManager.class).createForSubscriptionId(subscriptionId);
    }
}
