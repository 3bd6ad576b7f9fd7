package standin.tun;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

/**
 * Stand-in for the TUN device that VpnService.Builder.establish() opens on Android: a pair of
 * connected loopback datagram sockets, so that each read and write carries one whole IP packet as
 * a TUN descriptor does. The VPN service gets one end as its descriptor; a test (the "network
 * side" of the interface's apps) sends and receives IP packets at the other. Getting the
 * descriptor of a JDK channel needs "--add-opens java.base/sun.nio.ch=ALL-UNNAMED".
 */
public final class TunDevice {
    private static TunDevice current;

    private final DatagramChannel deviceEnd;
    private final DatagramChannel appEnd;
    private final ParcelFileDescriptor descriptor;

    private TunDevice() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        deviceEnd = DatagramChannel.open().bind(loopback);
        appEnd = DatagramChannel.open().bind(loopback);
        deviceEnd.connect(appEnd.getLocalAddress());
        appEnd.connect(deviceEnd.getLocalAddress());
        try {
            Method getFD = deviceEnd.getClass().getMethod("getFD");
            getFD.setAccessible(true);
            descriptor = new ParcelFileDescriptor(new ParcelFileDescriptor((FileDescriptor) getFD.invoke(deviceEnd)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * A new device, which becomes the current one.
     */
    static synchronized TunDevice open() throws IOException {
        current = new TunDevice();
        return current;
    }

    /**
     * The device that the last establish() opened, or null.
     */
    public static synchronized TunDevice current() {
        return current;
    }

    ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Hands one IP packet to the VPN service, as an app on the device sends it.
     */
    public void send(byte[] ipPacket) throws IOException {
        appEnd.write(ByteBuffer.wrap(ipPacket));
    }

    /**
     * The next IP packet that the VPN service wrote to the device, or null when none comes within
     * timeoutMillis.
     */
    public byte[] receive(long timeoutMillis) throws IOException {
        appEnd.configureBlocking(false);
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (appEnd.read(buffer) <= 0) {
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Closes the apps' end; the device end is the VPN service's descriptor, which the service closes.
     */
    public void close() throws IOException {
        appEnd.close();
    }
}
