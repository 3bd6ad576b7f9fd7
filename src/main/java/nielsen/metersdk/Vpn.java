/*
 * Wraps a VPN metering component: the Vpn constructor chooses which VpnService subclass the meter
 * drives, and its public methods gate connect, disconnect and consent calls on the meter being
 * enabled and running. The nested Status class caches VPN state that is kept in shared SDK
 * preferences. It resets those preferences when it is built, then re-reads the relevant ones
 * whenever a parameter-change callback names them. After each handled change it notifies its
 * registered observers with itself, so UI or callers read the state through its getters rather
 * than from preferences.
 */
package nielsen.metersdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Observable;
import android.net.VpnService;

import androidx.annotation.NonNull;

import com.valrelor.BuffaloVpnService;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.net.NetworkState;
import nielsen.metersdk.meters.AuditMeter;
import nielsen.metersdk.meters.EMMVpnMeter;
import nielsen.metersdk.meters.MeterConstants;
import nielsen.metersdk.models.AppIdentityFactory;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.OnMeterSdkParamChangeListener;

/**
 * Facade over a single EMMVpnMeter; every operation here forwards to that meter after checking the
 * gating conditions in isEnabled.
 */
public class Vpn
{
    private final String VPN_IS_SUPPORTED_FOR_M_ON_UP = "Vpn is supported on Android M and above and not: ";
    private final String DISCONNECT_VPN_IS_NOT_ENABLED = "disconnect: vpn isn't enabled.";
    private final String CONNECT_QUIETLY = "connectQuietly";
    private final String CONNECT_QUIETLY_VPN_IS_NOT_ENABLED = "connectQuietly: vpn isn't enabled.";
    private final String CONNECT = "connect";
    private final String CONNECT_VPN_IS_NOT_ENABLED = "connect: vpn isn't enabled.";
    private final String ON_USER_ACCEPTED = "onUserAccepted - accepted: ";
    private final String AUDIT_METER_HAS_NOT_RUN_YET = "AuditMeter has not run yet so we will process it here.";
    private final String LOAD_APP_IDENTITIES = "loadAppIdentities";

    public final static String VPN_LOG_TAG = "NMS:Vpn";

    /**
     * Set once in the constructor and never null afterwards, because the constructor falls back to
     * the default service class.
     */
    private final EMMVpnMeter 	mEmmVpnMeter;

    public final static int REQUEST_USER_ACCEPT = 1;

    /**
     * Reads the "vpn_class" preference and loads that class by name through this class's loader.
     * If the preference is absent, or loading or meter construction throws, the meter is built for
     * the default service class instead.
     */
    Vpn(Context context) {

        EMMVpnMeter emmVpnMeter = null;

        final MeterSdkParams params = MeterSdkParams.getInstance();

        String VpnClassName = params.getStringPref(context, "vpn_class");

        if (VpnClassName != null) {
            try {
                // The cast is unchecked, so a class that is not a VpnService subclass is not
                // rejected at this point.
                @SuppressWarnings(value="unchecked")
                Class<? extends VpnService> vpnClass = (Class<? extends VpnService>) getClass().getClassLoader().loadClass(VpnClassName);
                FDL.d(VPN_LOG_TAG, "VPN Class: " + vpnClass.getName());
                emmVpnMeter = new EMMVpnMeter(context, vpnClass);
            } catch (Exception e) {
                FDL.e(VPN_LOG_TAG, "Exception", e);
                emmVpnMeter = null;
            }
        }

        // Reached both when no class name was stored and when the catch block cleared the meter.
        if (emmVpnMeter == null) {
            FDL.d(VPN_LOG_TAG, "VPN Class: " + "null");
            FDL.d(VPN_LOG_TAG, "VPN Class: " + BuffaloVpnService.class.getName());
            emmVpnMeter = new EMMVpnMeter(context, BuffaloVpnService.class);
        }

        mEmmVpnMeter = emmVpnMeter;

    }

    /**
     * Enabling starts the meter only if it already reports itself enabled, and app identities are
     * loaded first. A null audit meter is logged but does not prevent the start. Disabling stops
     * the meter with no check at all.
     */
    public void setEnabled(final AuditMeter auditMeter, final boolean enabled)
    {
        if (enabled)
        {
            if (mEmmVpnMeter.isEnabled())
            {
                if (auditMeter != null)
                    loadAppIdentities(auditMeter);
                else
                    FDL.e(VPN_LOG_TAG, "Exception");
                mEmmVpnMeter.start();
            }
        }
        else
        {
            mEmmVpnMeter.stop();
        }
    }

    /**
     * Asks the audit meter to load identities only when the shared identity list is empty.
     * Exceptions are logged and swallowed, so setEnabled still goes on to start the meter.
     */
    private void loadAppIdentities(final AuditMeter auditMeter)
    {
        FDL.d(VPN_LOG_TAG, this.LOAD_APP_IDENTITIES);
        try {
            if (AppIdentityFactory.getInstance().getList().size() == 0) {
                FDL.d(VPN_LOG_TAG, AUDIT_METER_HAS_NOT_RUN_YET);
                auditMeter.onLoadAppIdentities();
            }
        } catch (Exception e) {
            FDL.e(VPN_LOG_TAG, "Exception", e);
        }

    }

    /**
     * Uses the stricter isEnabled, so a meter that is enabled but not running is left alone and
     * only a debug line is written.
     */
    public void disconnect()
	{
        if (isEnabled())
        {
            mEmmVpnMeter.disconnectVpn(VPN_LOG_TAG);
        }
        else
        {
            FDL.d(VPN_LOG_TAG, DISCONNECT_VPN_IS_NOT_ENABLED);
        }
    }

	 /**
	  * Returns false when the VPN is not enabled; otherwise returns the result of the meter's
	  * connectVpn overload that takes no Activity.
	  */
	 public boolean connectQuietly()
     {
         FDL.d(VPN_LOG_TAG, CONNECT_QUIETLY);

         boolean connectQuietly = false;

         if (isEnabled()) {
             connectQuietly = mEmmVpnMeter.connectVpn();
         } else {
             FDL.d(VPN_LOG_TAG, CONNECT_QUIETLY_VPN_IS_NOT_ENABLED);
         }

         return connectQuietly;
     }

    /**
     * Each of the two calls checks isEnabled on its own, so the connect step sees whatever running
     * state the disconnect left behind.
     */
    public void restartVPN()
    {
        disconnect();
        connectQuietly();
    }

    /**
     * Returns the Intent produced by the meter, or null when the VPN is not enabled, so callers
     * must handle null before starting an activity with it.
     */
    public Intent connect(@NonNull Activity activity)
    {
        FDL.d(VPN_LOG_TAG, CONNECT);

        Intent connect;

        if (isEnabled())
        {
            connect = mEmmVpnMeter.connectVpn(activity);
        } else {
            connect = null;
            FDL.d(VPN_LOG_TAG, CONNECT_VPN_IS_NOT_ENABLED);
        }

        return connect;
    }

    /**
     * Unlike the connect and disconnect methods, this checks only the meter's own enabled flag and
     * not whether it is running, so a consent result is forwarded even before the meter runs.
     */
    public void onUserAccepted(boolean accepted)
    {
        if (mEmmVpnMeter.isEnabled())
        {
            FDL.d(VPN_LOG_TAG, ON_USER_ACCEPTED + accepted);
            mEmmVpnMeter.onUserAcceptedVpn(accepted);
        }
    }

    /**
     * All three conditions must hold; for example, a meter that is enabled but not running yields
     * false.
     */
    public boolean isEnabled()
    {
        return isSupported() && mEmmVpnMeter.isEnabled() && mEmmVpnMeter.isRunning();
    }

    public boolean isSupported()
    {
    	return true;
    }

    /**
     * Observable holder of VPN status. Its fields are snapshots of preference values that are
     * refreshed only in onChanged, so the getters return cached values and not live preferences.
     */
    public static class Status extends Observable<Status.ChangeObserver> implements OnMeterSdkParamChangeListener
    {
        private static final String LOG_TAG = VPN_LOG_TAG + ":" + "Status";

        private final String ON_ERROR = "onError: ";
        private final String ENABLED = "\n\tenabled ";
        private final String CONNECTED = "\n\tconnected ";
        private final String USER_ACTION_NEEDED = "\n\tuserActionNeeded ";
        private final String PROXY_ENABLED = "\n\tproxyEnabled ";
        private final String CHANGED = "changed ";
        private final String MAPPING = " -> ";

        private final Context context;
        private final MeterSdkNames names = MeterSdkNames.getInstance();
        private final MeterSdkParams params = MeterSdkParams.getInstance();
        private final MeterConstants meterConstants = MeterConstants.getInstance();

        private boolean mEnabled;
        private boolean mConnected, mProxyEnabled;
        private String ipvX;
        /**
         * Starts true to match the preference default written in the constructor.
         */
        private boolean mConnectedSinceLastExternalDisconnect = true;
        public boolean mDisableVpnExternalConnectionRequest = true;
        /**
         * Stays unknown until a "params" or "vpn_status_ipv4_enabled" change reloads it from
         * preferences.
         */
        private NetworkState networkState = NetworkState.UNKNOWN_NETWORK_STATE;


        public interface ChangeObserver
        {
            public void onVpnStatusChanged(Vpn.Status vpnStatus);
        }

        /**
         * Registers for parameter changes, then writes default status values and deletes the
         * network keys. getNetworkState therefore reports unknown until those keys are written
         * again. The status fields themselves keep their Java defaults (false) until the first
         * onChanged.
         */
        Status(Context context)
        {
            FDL.d(LOG_TAG, LOG_TAG);

            this.context = context;
            mDisableVpnExternalConnectionRequest = getDisableExternalConnectionRequest();
            params.registerOnParamChangeListener(this);
            params.putBoolPref(context, "vpn_connected_since_last_disconnection_external", true);
            params.putBoolPref(context, "vpn_static_ipvx_type", "");
            params.putBoolPref(context, "vpn_status_connected", false);
            params.putBoolPref(context, "vpn_status_enabled", false);
            params.putBoolPref(context, "vpn_status_proxy_enabled", false);
            params.delete(context, "vpn_status_ipv4_enabled");
            params.delete(context, "interface_name");
            params.delete(context, "type_name");
            params.delete(context, "ipv4_ip");
            params.delete(context, "ipv6_ip");
            params.delete(context, "ipv4_route");
            params.delete(context, "ipv4_dns");
            params.delete(context, "device_not_excluded");
            params.delete(context, "requires_restart");
            params.delete(context, "private_dns");
        }

        @Override
        public String getName() {
            return LOG_TAG;
        }

        /**
         * Enabled only when "vpn_status_enabled" is true and "disable_vpn" is not; for example,
         * true with disable_vpn true gives false.
         */
        private boolean getEnabled()
        {
            return (params.getBoolPref(context, "vpn_status_enabled", false) && !params.getBoolPref(context, "disable_vpn", false));
        }

        private boolean getConnectedSinceLastExternalDisconnect()
        {
            return params.getBoolPref(context, "vpn_connected_since_last_disconnection_external", true);
        }

        private boolean getDisableExternalConnectionRequest()
        {
            // Uses the overload without an explicit default, so an unset key yields whatever that
            // overload returns.
            boolean disable_vpn_external_connection_request = params.getBoolPref(context, "disable_vpn_external_connection_request");
            FDL.d(LOG_TAG, "disable_vpn_external_connection_request" + disable_vpn_external_connection_request);
            return disable_vpn_external_connection_request;
        }

        private boolean getConnected()
        {
            return params.getBoolPref(context, "vpn_status_connected", false);
        }

        private String getIpvXParam()
        {
            return params.getStringPref(context, "vpn_static_ipvx_type", "");
        }

        public String getIpvX()
        {
            return ipvX;
        }

        private boolean getProxyEnabled()
        {
            return params.getBoolPref(context, "vpn_status_proxy_enabled", false);
        }

        /**
         * The presence of "vpn_status_ipv4_enabled" decides whether any network state was
         * recorded. If it is present, each field is read with its own default; if not, the shared
         * unknown state is returned.
         */
        private NetworkState getNetworkState()
        {
            if (params.getParamValue(context, "params", "vpn_status_ipv4_enabled") != null)
            {
                boolean ipv4Enabled = params.getBoolPref(context, "vpn_status_ipv4_enabled", false);
                boolean ipv6Enabled = params.getBoolPref(context, "vpn_status_ipv6_enabled", false);

                String interfaceName = params.getStringPref(context, "interface_name", "null");
                String typeName = params.getStringPref(context, "type_name", "null");

                // In each two-element array, index 0 holds the IPv4 flag and index 1 the IPv6
                // flag, the same order used for the enabled pair passed to NetworkState.
                boolean ipAddressesMatched[] = new boolean[2];
                ipAddressesMatched[0] = params.getBoolPref(context, "ipv4_ip", false);
                ipAddressesMatched[1] = params.getBoolPref(context, "ipv6_ip", false);

                boolean routeAddress[] = new boolean[2];
                routeAddress[0] = params.getBoolPref(context, "ipv4_route", false);
                routeAddress[1] = params.getBoolPref(context, "ipv6_route", false);

                boolean dnsAddress[] = new boolean[2];
                dnsAddress[0] = params.getBoolPref(context, "ipv4_dns", false);
                dnsAddress[1] = params.getBoolPref(context, "ipv6_dns", false);

                // Defaults to true, unlike the other flags, so a missing key counts as the device
                // not being excluded.
                boolean deviceNotExcluded = params.getBoolPref(context, "device_not_excluded", true);
                boolean requiresRestart = params.getBoolPref(context, "requires_restart", false);
                boolean private_dns = params.getBoolPref(context, "private_dns", false);

                return new NetworkState(interfaceName, typeName, new boolean[] {ipv4Enabled, ipv6Enabled},
                        ipAddressesMatched, routeAddress, dnsAddress, deviceNotExcluded, requiresRestart, private_dns);
            }
            else
            {
                return NetworkState.UNKNOWN_NETWORK_STATE;
            }
        }

        /**
         * Connected counts only while also enabled, so a stale connected flag after disabling
         * reads as false.
         */
        public boolean isConnected()
        {
            return ( mEnabled && mConnected );
        }

        /**
         * True when the network state is enabled and either an external disconnect has not been
         * followed by a reconnect, or the VPN is enabled but not connected. For example,
         * enabled=true, connected=false and connectedSince=true gives true.
         */
        public boolean isUserActionNeeded()
        {
            return networkState.isEnabled() && ( !mConnectedSinceLastExternalDisconnect || ( mEnabled && ( !mConnected ) ) );
        }

        public boolean isDeviceNotExcluded()
        {
            return networkState.isDeviceNotExcluded;
        }


        public boolean isEnabled()
        {
            return mEnabled;
        }

        public boolean isProxyEnabled()
        {
            return mProxyEnabled;
        }

        public NetworkState getCurrentNetworkState() { return networkState; }

        @Override
        public void onError(String errorMessage)
        {
            FDL.d(LOG_TAG, ON_ERROR + errorMessage);
        }

        /**
         * Reloads only the fields tied to the named parameter; "params" reloads all of them. ipvX
         * is refreshed only while enabled and connected, so it otherwise keeps its last value.
         * Unrecognised names change nothing and notify no one.
         */
        @Override
        public void onChanged(final String paramName)
        {
            boolean changed = false;

            if (paramName == "disable_vpn_external_connection_request")
            {
                changed = true;
                mDisableVpnExternalConnectionRequest = getDisableExternalConnectionRequest();
            }
            else if (paramName == "disable_vpn")
            {
                changed = true;
                // Clears the cached address type whenever the disable flag changes, regardless of
                // its new value.
                ipvX = "";
                mEnabled = getEnabled();
                mConnectedSinceLastExternalDisconnect = getConnectedSinceLastExternalDisconnect();
            }
            else
                switch (paramName)
                {
                    case "params":
                        changed = true;
                        mEnabled = getEnabled();
                        mConnectedSinceLastExternalDisconnect = getConnectedSinceLastExternalDisconnect();
                        mConnected = getConnected();
                        mProxyEnabled = getProxyEnabled();
                        networkState = getNetworkState();
                        if (mEnabled && mConnected)
                            ipvX = getIpvXParam();
                        break;
                    case "vpn_status_ipv4_enabled":
                        changed = true;
                        networkState = getNetworkState();
                        break;
                    case "vpn_status_connected":
                        changed = true;
                        mConnected = getConnected();
                        if (mEnabled && mConnected)
                            ipvX = getIpvXParam();
                        break;
                    case "vpn_status_enabled":
                        changed = true;
                        mEnabled = getEnabled();
                        mConnectedSinceLastExternalDisconnect = getConnectedSinceLastExternalDisconnect();
                        if (mEnabled && mConnected)
                            ipvX = getIpvXParam();
                        break;
                    case "vpn_status_proxy_enabled":
                        changed = true;
                        mProxyEnabled = getProxyEnabled();
                        break;
                    default:
                        break;
                }

            // Observers are called while holding the observer list lock, so registration changes
            // cannot interleave with the dispatch. The loop bound is captured once before the
            // first call.
            if (changed)
            {
                // The logged value is read as a boolean for every parameter name, including
                // "params".
                FDL.d(LOG_TAG, CHANGED + paramName + MAPPING + params.getBoolPref(context, paramName, false));

                synchronized (mObservers)
                {
                    for (int i = 0, count = mObservers.size(); i < count; ++i)
                        (mObservers.get(i)).onVpnStatusChanged(this);
                }
            }
        }

        /**
         * Builds a multi-line debug summary that lists the cached flags first and the network
         * state text last.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            // The network state writes into the shared builder and returns its text. The builder
            // is then cleared so that text does not end up duplicated ahead of the status lines.
            String networkStateEnabled = networkState.toString(builder); builder.delete(0, builder.length());

            builder.append(ENABLED).append(mEnabled).append(' ');
            builder.append(CONNECTED).append(isConnected()).append('\n');
            builder.append("vpn_connected_since_last_disconnection_external").append(mConnectedSinceLastExternalDisconnect).append('\n');
            builder.append("disable_vpn_external_connection_request").append(mDisableVpnExternalConnectionRequest);
            builder.append(USER_ACTION_NEEDED).append(isUserActionNeeded()).append(' ');
            builder.append(PROXY_ENABLED).append(mProxyEnabled).append('\n');

            builder.append('\t').append(networkStateEnabled);
            return builder.toString();
        }
    }
}
