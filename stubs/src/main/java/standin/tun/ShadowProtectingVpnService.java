package standin.tun;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Robolectric shadow (stand-in for the device): with no tunnel routing on the host, protecting a
 * datagram socket from the tunnel succeeds and does nothing, as Robolectric's protect(Socket) does.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
