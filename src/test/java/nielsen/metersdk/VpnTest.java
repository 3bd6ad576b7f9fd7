package nielsen.metersdk;

import static com.valrelor.arotcpcollector.socket.Packets.ACK;
import static com.valrelor.arotcpcollector.socket.Packets.PSH;
import static com.valrelor.arotcpcollector.socket.Packets.SYN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.until;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.valrelor.BuffaloVpnService;
import com.valrelor.arotcpcollector.socket.Packets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.net.NetworkState;
import nielsen.metersdk.localvpn.net.NetworkStateController;
import nielsen.metersdk.meters.EMMVpnMeter;
import nielsen.metersdk.models.EventMeterState;
import nielsen.metersdk.utilities.MeterSdkParams;
import nlsn.emm.vpn.model.BlockaRepo;
import standin.tun.ShadowProtectingVpnService;
import standin.tun.ShadowVpnServiceBuilder;
import standin.tun.TunDevice;

/**
 * The local VPN as the program runs it: MeterSdk sets up Vpn with the collection, the user's
 * consent starts BuffaloVpnService (run here as Android would run the intent it was started with),
 * and the tunnel is the TUN device stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowProtectingVpnService.class})
public class VpnTest {
    private static final byte[] NONE = new byte[0];

    private final Application context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
    private final List<ServiceController<BuffaloVpnService>> services = new ArrayList<>();
    private Network network;
    private Vpn vpn;
    private Vpn.Status status;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MeterSdkParams.getInstance().putBoolPref(context, "feature_flag_vpn", true);
        // The app's start (its foreground service) is not what these tests look at.
        shadowOf(context).clearStartedServices();
        network = connectivityManager.getActiveNetwork();
        setLinkProperties(null);
        MeterSdk.startCollection(context, "com.torvetia.companionapp");
        vpn = MeterSdk.getVpn();
        status = MeterSdk.getVpnStatus();
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<BuffaloVpnService> service : services) {
            service.destroy();
        }
        MeterSdk.stopCollection(context, EventMeterState.METER_STOP_REASON.METER_OFF);
        MeterSdk.stopMeterSdkService(context);
        FDL.stopFDL();
        if (TunDevice.current() != null) {
            TunDevice.current().close();
        }
    }

    private void setLinkProperties(ProxyInfo proxy) throws Exception {
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setInterfaceName("wlan0");
        linkProperties.addLinkAddress(new LinkAddress("192.168.1.10/24"));
        linkProperties.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), "wlan0"));
        linkProperties.addDnsServer(InetAddress.getByName("192.168.1.1"));
        linkProperties.setHttpProxy(proxy);
        shadowOf(connectivityManager).setLinkProperties(network, linkProperties);
    }

    /** Runs the service that the last startService asked for, as Android would. */
    private BuffaloVpnService runStartedService() {
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BuffaloVpnService.class.getName(), started.getComponent().getClassName());
        ServiceController<BuffaloVpnService> service = Robolectric.buildService(BuffaloVpnService.class, started).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    /** The VPN service is told to close its tunnel (the running one gets it), then stopped. */
    private void assertDisconnected() {
        Intent disconnect = shadowOf(context).getNextStartedService();
        assertEquals(EMMVpnMeter.ACTION_DISCONNECT, disconnect.getAction());
        ServiceController<BuffaloVpnService> running = services.get(services.size() - 1);
        running.withIntent(disconnect).startCommand(0, 2);
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(BuffaloVpnService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(status.isConnected());
    }

    private void waitFor(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        until(condition, 10000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }, () -> "timed out: " + what);
    }

    /** The connectivity change that the system broadcasts when the network changes. */
    private void connectivityChanged() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setVpnRules(String rules) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vpn_config", rules).commit();
    }

    private ConnectivityManager.NetworkCallback[] callbacks() {
        return shadowOf(connectivityManager).getNetworkCallbacks().toArray(new ConnectivityManager.NetworkCallback[0]);
    }

    @Test
    public void consentThenAcceptanceBringsTheTunnelUpAndTheStatusConnected() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        status.registerObserver(vpnStatus -> changes.incrementAndGet());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);

        assertSame(consent, vpn.connect(activity));
        assertEquals(Vpn.REQUEST_USER_ACCEPT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(status.isConnected());

        ShadowVpnService.setPrepareResult(null);
        vpn.onUserAccepted(true);
        runStartedService();
        assertNotNull(TunDevice.current());
        assertTrue(status.isConnected());
        assertEquals("IPv4", status.getIpvX());

        connectivityChanged();
        waitFor(() -> status.getCurrentNetworkState().name.equals("wlan0"), "network state");
        NetworkState state = status.getCurrentNetworkState();
        assertTrue(state.isIPvXAddressArray[0] && !state.isIPvXAddressArray[1]);
        assertTrue(state.isIPvXEnabledArray[0] && state.isIPvXRouteArray[0] && state.isIPvXDnsArray[0]);
        assertTrue(status.isDeviceNotExcluded());
        assertTrue(changes.get() >= 2);
    }

    @Test
    public void tcpAndUdpThroughTheTunnelReachTheServersAndTheirRepliesComeBack() throws Exception {
        assertTrue(vpn.connectQuietly());
        runStartedService();
        TunDevice tun = TunDevice.current();
        InetAddress app = InetAddress.getByName("10.0.0.2");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        try (ServerSocket server = new ServerSocket(0, 5, loopback)) {
            server.setSoTimeout(5000);
            int port = server.getLocalPort();
            tun.send(Packets.tcp(app, 40001, loopback, port, 1000, 0, SYN, Packets.mss(1400), NONE));
            Packets.Parsed synAck = new Packets.Parsed(tun.receive(5000));
            assertEquals(SYN | ACK, synAck.flags);
            assertEquals(1001, synAck.ack);
            tun.send(Packets.tcp(app, 40001, loopback, port, 1001, synAck.seq + 1, ACK, NONE, NONE));
            tun.send(Packets.tcp(app, 40001, loopback, port, 1001, synAck.seq + 1, PSH | ACK, NONE, "hello".getBytes(StandardCharsets.US_ASCII)));
            try (Socket accepted = server.accept()) {
                InputStream in = accepted.getInputStream();
                byte[] hello = new byte[5];
                for (int n = 0; n < 5; ) {
                    n += in.read(hello, n, 5 - n);
                }
                assertEquals("hello", new String(hello, StandardCharsets.US_ASCII));
                accepted.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
                Packets.Parsed reply;
                do {
                    reply = new Packets.Parsed(tun.receive(5000));
                } while (reply.payload.length == 0);
                assertTrue(reply.checksumsValid);
                assertEquals(app, reply.dst);
                assertEquals(40001, reply.dstPort);
                assertEquals("world", new String(reply.payload, StandardCharsets.US_ASCII));
            }
        }

        try (DatagramSocket server = new DatagramSocket(0, loopback)) {
            server.setSoTimeout(5000);
            tun.send(Packets.udp(app, 40002, loopback, server.getLocalPort(), "ping".getBytes(StandardCharsets.US_ASCII)));
            DatagramPacket ping = new DatagramPacket(new byte[100], 100);
            server.receive(ping);
            assertEquals("ping", new String(ping.getData(), 0, ping.getLength(), StandardCharsets.US_ASCII));
            server.send(new DatagramPacket("pong".getBytes(StandardCharsets.US_ASCII), 4, ping.getSocketAddress()));
            Packets.Parsed pong;
            do {
                pong = new Packets.Parsed(tun.receive(5000));
            } while (pong.protocol != Packets.UDP);
            assertEquals(40002, pong.dstPort);
            assertArrayEquals("pong".getBytes(StandardCharsets.US_ASCII), pong.payload);
        }
    }

    @Test
    public void quietConnectDisconnectRestartAndDisablingDoAsNamed() throws Exception {
        // The quiet connect waits for a network.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(List.of(callbacks()));
        new QuietlyConnectVpnWhenNetworkAvailable().enable(context);
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            if (!before.contains(callback)) {
                callback.onAvailable(network);
            }
        }
        runStartedService();
        assertTrue(status.isConnected());

        vpn.disconnect();
        assertDisconnected();
        assertTrue(status.isEnabled());

        assertTrue(vpn.connectQuietly());
        runStartedService();
        vpn.restartVPN();
        assertDisconnected();
        runStartedService();
        assertTrue(status.isConnected());

        vpn.setEnabled(null, false);
        assertDisconnected();
        assertFalse(status.isEnabled());
        assertFalse(vpn.connectQuietly());

        // The broadcast of NetworkStateController.disableVPN disables a running meter too.
        vpn.setEnabled(null, true);
        assertTrue(vpn.connectQuietly());
        runStartedService();
        context.sendBroadcast(new Intent(NetworkStateController.ACTION_DISABLE_VPN_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertDisconnected();
        assertFalse(status.isEnabled());
        assertFalse(vpn.connectQuietly());
    }

    @Test
    public void networkChangesReachTheListenersAndTheVpnRulesRestartOrDisableTheVpn() throws Exception {
        assertTrue(vpn.connectQuietly());
        runStartedService();
        setLinkProperties(ProxyInfo.buildDirectProxy("127.0.0.1", 3128));
        connectivityChanged();
        waitFor(() -> status.isProxyEnabled() && status.getCurrentNetworkState().isEnabled(), "proxy and network state");

        // The first state of the tunnel's network restarts nothing; a change that the rules mark does.
        String typeName = status.getCurrentNetworkState().typeName;
        setVpnRules("[{\"action\":\"restart\",\"type_name\":\"" + typeName + "\"}]");
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            callback.onLinkPropertiesChanged(network, linkProperties);
        }
        TunDevice first = TunDevice.current();
        waitFor(() -> TunDevice.current() != first && status.isConnected(), "restart");
        assertTrue(status.getCurrentNetworkState().isRestartRequired);
        // The restarted tunnel's first network state (the sticky connectivity broadcast) restarts nothing.
        TunDevice restarted = TunDevice.current();
        connectivityChanged();
        Thread.sleep(200);
        assertSame(restarted, TunDevice.current());

        setVpnRules("[{\"action\":\"disable\",\"type_name\":\"" + typeName + "\"}]");
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            callback.onLinkPropertiesChanged(network, linkProperties);
        }
        waitFor(() -> !status.isEnabled(), "disable");
        assertFalse(status.isDeviceNotExcluded());
        assertFalse(status.getCurrentNetworkState().isEnabled());
    }

    @Test
    public void blockaModelsReadAndWriteTheirJson() throws Exception {
        JsonAdapter<BlockaRepo> adapter = new Moshi.Builder().build().adapter(BlockaRepo.class);
        String json = "{\"syntaxVersion\":1,\"common\":{\"name\":\"common\",\"forBuild\":\"*\",\"payload\":{\"cmd\":\"refresh\",\"version\":2}},"
                + "\"buildConfigs\":[{\"name\":\"emm\",\"forBuild\":\"release\",\"supportedLanguages\":[\"en\"],\"lastRefresh\":5}]}";
        BlockaRepo repo = adapter.fromJson(json);
        assertEquals("refresh", repo.getCommon().getPayload().getCmd());
        assertEquals(0L, repo.getCommon().getLastRefresh());
        assertNull(repo.getCommon().getSupportedLanguages());
        assertEquals(5L, repo.getBuildConfigs().get(0).getLastRefresh());
        assertEquals(repo, adapter.fromJson(adapter.toJson(repo)));
        assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"syntaxVersion\":1,\"common\":{\"forBuild\":\"*\"},\"buildConfigs\":[]}"));
    }
}
