package nielsen.metersdk;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.media.config.MediaAppConfigurations;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The meter SDK's entry points. This part holds the business unit and the hooks that the SDK's
 * base calls; the system listeners, the collection and the VPN join it in the later parts.
 */
public class MeterSdk {
    private static final String TAG = "NMS:MeterSdk";
    private static final MediaAppConfigurations mediaAppConfigurations = new MediaAppConfigurations();
    private static Vpn.Status vpnStatus;

    /**
     * The business unit stored for this device, or null before one is set.
     */
    public static String getBusinessUnit(Context context) {
        return MeterSdkParams.getInstance().getStringPref(context, MeterSdkNames.getInstance().BUSINESS_UNIT);
    }

    /**
     * Whether the permission notification is shown. The system listeners that track it are not
     * started yet, so none is.
     */
    public static boolean isNotificationVisible() {
        return false;
    }

    /**
     * Restarts the collection after a fatal error. No meter collects yet, so there is nothing to
     * restart.
     */
    public static void restartCollection(Context context) {
        FDL.d(TAG, "restartCollection");
    }

    /**
     * The VPN's status, or null while the VPN is not set up.
     */
    public static Vpn.Status getVpnStatus() {
        return vpnStatus;
    }

    public static MediaAppConfigurations getMediaAppConfigurations() {
        return mediaAppConfigurations;
    }
}
