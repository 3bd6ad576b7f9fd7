package nielsen.metersdk.meters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import nielsen.metersdk.Vpn;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.Meter;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;

/**
 * The VPN meter: it asks for the user's consent and starts and stops the VPN service. While it
 * runs, "vpn_status_enabled" is set; the service reports the connection.
 */
public class EMMVpnMeter extends Meter {
    private static final String TAG = "NMS:EMMVpnMeter";
    // Tells the VPN service to close its tunnel and stop.
    public static final String ACTION_DISCONNECT = "nielsen.metersdk.intent.VPN_DISCONNECT";

    private final Class<? extends VpnService> vpnServiceClass;
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    public EMMVpnMeter(Context context, Class<? extends VpnService> vpnServiceClass) {
        super(TAG, context, null);
        this.vpnServiceClass = vpnServiceClass;
    }

    /**
     * The VPN feature is on for this panel and the VPN is not disabled on this device.
     */
    public boolean isEnabled() {
        return PermissionsUtility.getInstance().isFeatureFlagEnable(m_Context, MeterSdkNames.getInstance().FEATURE_FLAG_VPN)
                && !params.getBoolPref(m_Context, "disable_vpn", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        params.putBoolPref(m_Context, "vpn_status_enabled", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        disconnectVpn(TAG);
        params.putBoolPref(m_Context, "vpn_status_enabled", false);
    }

    /**
     * Starts the VPN service when the user has already given consent. Returns whether it started.
     */
    public boolean connectVpn() {
        if (VpnService.prepare(m_Context) != null) {
            FDL.d(TAG, "connectVpn: consent needed");
            return false;
        }
        return m_Context.startService(new Intent(m_Context, vpnServiceClass)) != null;
    }

    /**
     * When consent is needed, starts the system's consent dialog for the activity (its result comes
     * back with request code Vpn.REQUEST_USER_ACCEPT, for Vpn.onUserAccepted) and returns its
     * intent; otherwise starts the service and returns null.
     */
    public Intent connectVpn(Activity activity) {
        Intent consent = VpnService.prepare(activity);
        if (consent == null) {
            connectVpn();
        } else {
            activity.startActivityForResult(consent, Vpn.REQUEST_USER_ACCEPT);
        }
        return consent;
    }

    public void onUserAcceptedVpn(boolean accepted) {
        if (accepted) {
            connectVpn();
        }
    }

    /**
     * The system keeps a VPN service with an established tunnel bound, so stopService alone does not
     * end it: the service is first told to close its tunnel.
     */
    public void disconnectVpn(String tag) {
        FDL.d(tag, "disconnectVpn");
        m_Context.startService(new Intent(m_Context, vpnServiceClass).setAction(ACTION_DISCONNECT));
        m_Context.stopService(new Intent(m_Context, vpnServiceClass));
        params.putBoolPref(m_Context, "vpn_status_connected", false);
    }
}
