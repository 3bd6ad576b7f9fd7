package nielsen.metersdk.localvpn.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The networks that ConnectivityManager reported available and not yet lost.
 */
public class NetworkTracker {
    private static final NetworkTracker instance = new NetworkTracker();

    public static NetworkTracker getInstance() {
        return instance;
    }

    private final Set<Network> networks = new CopyOnWriteArraySet<>();

    public void add(Network network) {
        networks.add(network);
    }

    public void remove(Network network) {
        networks.remove(network);
    }

    @SuppressWarnings("deprecation")
    public NetworkInfo getNetworkInfo(ConnectivityManager connectivityManager, Network network) {
        return connectivityManager.getNetworkInfo(network);
    }

    /**
     * The info of the first tracked network of the given ConnectivityManager type, or null.
     */
    @SuppressWarnings("deprecation")
    public NetworkInfo getNetworkInfo(ConnectivityManager connectivityManager, int type) {
        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == type) {
                return info;
            }
        }
        return null;
    }
}
