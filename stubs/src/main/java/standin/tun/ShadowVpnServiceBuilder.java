package standin.tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Robolectric shadow (stand-in for the device): establish() opens a TunDevice instead of the
 * kernel's TUN interface. The builder's addresses, routes and DNS servers are the real builder's.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return TunDevice.open().getDescriptor();
    }
}
