package nielsen.metersdk.localvpn;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressConstants {
    private static final AddressConstants instance = new AddressConstants();

    public static AddressConstants getInstance() {
        return instance;
    }

    /**
     * 0.0.0.0, standing for "no address". Callers compare with this very object.
     */
    public final InetAddress DEFAULT_INET_ADDRESS;

    private AddressConstants() {
        try {
            DEFAULT_INET_ADDRESS = InetAddress.getByAddress(new byte[4]);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
