package nielsen.metersdk.localvpn.net;

import java.net.InetAddress;

/**
 * Told by NetworkStateController of network and proxy changes.
 */
public interface NetworkStateChangeListener {
    void onNetworkAvailable();

    void onNetworkChanged(NetworkState networkState);

    void onProxyAddressChange(InetAddress inetAddress);

    void onProxyHostChange(String host);

    void onIPvXEnabled(NetworkState networkState);
}
