package nielsen.metersdk.localvpn;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import nielsen.metersdk.fdl.FDL;

public class VpnServiceUtil {
    private static final String TAG = "BRO:VpnServiceUtil";
    private static final VpnServiceUtil instance = new VpnServiceUtil();

    public static VpnServiceUtil getInstance() {
        return instance;
    }

    /**
     * Whether parsed packet headers are pooled for reuse. Sessions keep the headers of their last
     * packet, so they are not.
     */
    public final boolean REUSE_VALUE = false;

    // The running VPN service, whose tunnel the engine's own sockets must bypass.
    private volatile VpnService vpnService;

    public void setVpnService(VpnService vpnService) {
        this.vpnService = vpnService;
    }

    /**
     * Keeps a socket to a server out of the tunnel, so that the engine's traffic does not come back
     * into it. Without a running service there is no tunnel to bypass.
     */
    public boolean protect(Socket socket) {
        VpnService service = vpnService;
        return reportProtection(socket, service == null || service.protect(socket));
    }

    public boolean protect(DatagramSocket socket) {
        VpnService service = vpnService;
        return reportProtection(socket, service == null || service.protect(socket));
    }

    private boolean reportProtection(Object socket, boolean protectedSocket) {
        if (!protectedSocket) {
            FDL.e(TAG, "protect failed: " + socket);
        }
        return protectedSocket;
    }
}
