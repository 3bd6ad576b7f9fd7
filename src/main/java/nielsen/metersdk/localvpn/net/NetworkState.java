package nielsen.metersdk.localvpn.net;

import java.util.Arrays;

/**
 * What NetworkStateController found on the active network. Each array holds the IPv4 value at
 * index 0 and the IPv6 value at index 1.
 */
public class NetworkState {
    public static final NetworkState UNKNOWN_NETWORK_STATE = new NetworkState("unknown", "unknown",
            new boolean[2], new boolean[2], new boolean[2], new boolean[2], false, false, false);

    public final String name;
    public final String typeName;
    /**
     * Whether the VPN may run over each IP version of this network.
     */
    public final boolean[] isIPvXEnabledArray;
    public final boolean[] isIPvXAddressArray;
    public final boolean[] isIPvXRouteArray;
    public final boolean[] isIPvXDnsArray;
    public final boolean isDeviceNotExcluded;
    public final boolean isRestartRequired;
    public final boolean isPrivateDnsActive;

    public NetworkState(String name, String typeName, boolean[] isIPvXEnabledArray, boolean[] isIPvXAddressArray,
                        boolean[] isIPvXRouteArray, boolean[] isIPvXDnsArray, boolean isDeviceNotExcluded,
                        boolean isRestartRequired, boolean isPrivateDnsActive) {
        this.name = name;
        this.typeName = typeName;
        this.isIPvXEnabledArray = isIPvXEnabledArray;
        this.isIPvXAddressArray = isIPvXAddressArray;
        this.isIPvXRouteArray = isIPvXRouteArray;
        this.isIPvXDnsArray = isIPvXDnsArray;
        this.isDeviceNotExcluded = isDeviceNotExcluded;
        this.isRestartRequired = isRestartRequired;
        this.isPrivateDnsActive = isPrivateDnsActive;
    }

    /**
     * Whether the VPN may run over this network, over either IP version.
     */
    public boolean isEnabled() {
        return isIPvXEnabledArray[0] || isIPvXEnabledArray[1];
    }

    /**
     * Empties the builder, writes this state into it and returns the text.
     */
    public String toString(StringBuilder sb) {
        sb.delete(0, sb.length());
        return sb.append("NetworkState name: ").append(name)
                .append(" typeName: ").append(typeName)
                .append(" enabled: ").append(Arrays.toString(isIPvXEnabledArray))
                .append(" address: ").append(Arrays.toString(isIPvXAddressArray))
                .append(" route: ").append(Arrays.toString(isIPvXRouteArray))
                .append(" dns: ").append(Arrays.toString(isIPvXDnsArray))
                .append(" deviceNotExcluded: ").append(isDeviceNotExcluded)
                .append(" restartRequired: ").append(isRestartRequired)
                .append(" privateDnsActive: ").append(isPrivateDnsActive)
                .toString();
    }
}
