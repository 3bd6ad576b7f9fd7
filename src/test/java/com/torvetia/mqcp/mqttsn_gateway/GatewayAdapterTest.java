package com.torvetia.mqcp.mqttsn_gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Helpers.until;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.moquette.broker.Server;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import org.eclipse.paho.mqttsn.gateway.client.mesh.MeshNodeControl;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpDataXfer;
import org.eclipse.paho.mqttsn.gateway.utils.PosixCkSum;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

@RunWith(RobolectricTestRunner.class)
public class GatewayAdapterTest {
    /** A positive acknowledgement; its last byte 0 makes it negative. */
    private static final byte[] ACK = {(byte) 0xbd, 0x7d, 0x3d, (byte) 0xbe, 0x4c, (byte) 0x9e, 0x3b, 1};
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> published = new ConcurrentHashMap<>();
    private Server broker;
    private int port;

    private final AbstractInterceptHandler observer = new AbstractInterceptHandler() {
        @Override
        public String getID() {
            return "test";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            events.add("connect " + msg.getClientID() + " " + msg.getUsername() + " will " + msg.getWillTopic());
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            events.add("subscribe " + msg.getTopicFilter());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            byte[] payload = new byte[msg.getPayload().readableBytes()];
            msg.getPayload().getBytes(msg.getPayload().readerIndex(), payload);
            published.put(msg.getTopicName(), payload);
            events.add("publish " + msg.getTopicName());
        }
    };

    /** The broker on the test's port, with the given settings added. */
    private void startBroker(Map<String, String> settings) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("websocket_port", "disabled");
        settings.forEach(properties::setProperty);
        broker = new Server();
        broker.startServer(new io.moquette.broker.config.MemoryConfig(properties), Collections.singletonList(observer));
    }

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startBroker(Collections.emptyMap());
        // The device is online.
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        GatewayAdapter.disposeInstance();
        if (broker != null) {
            broker.stopServer();
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        until(condition, 20000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }, () -> "timed out: " + events + " " + health() + " LOGS " + logs());
    }

    /** The broadcasts so far; the gateway's threads add to them meanwhile. */
    private List<Intent> broadcasts() {
        while (true) {
            try {
                return new ArrayList<>(shadowOf(context).getBroadcastIntents());
            } catch (java.util.ConcurrentModificationException e) {
                // copied while a broadcast was added: again
            }
        }
    }

    private List<String> logs() {
        return broadcasts().stream().map(i -> i.getStringExtra("com.torvetia.mqttsn.logmessage")).collect(Collectors.toList());
    }

    private List<String> health() {
        return broadcasts().stream()
                .filter(intent -> "com.torvetia.mqttsn.health".equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("com.torvetia.mqttsn.healthstatus")).collect(Collectors.toList());
    }

    private JSONObject config() throws Exception {
        return new JSONObject().put("gatewayId", "gw1").put("householdId", "hh1")
                .put("brokerHost", "localhost").put("brokerPort", port).put("keepAlive", 60).put("meshAddress", 1)
                .put("networkKey", "7dd7364cd842ad18c17c2b820c84c3d6").put("username", "user").put("password", "secret");
    }

    private void publish(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.wrappedBuffer(payload)).build(), "test");
    }

    @Test
    public void gatewayConnectsSubscribesAndReportsItsHealth() throws Exception {
        GatewayAdapter.getInstance(context).initializeGWWithConfig(config().toString());
        await(() -> events.contains("subscribe /pi/gw/v1/provision/gw1"));
        assertEquals("connect gw1 user will /gw/v1/lwt/gw1", events.get(0));
        assertTrue(events.contains("subscribe /mqcp/gw/v1/data/gw1"));
        assertTrue(events.contains("subscribe /pi/gw/v1/cert/renew/gw1"));
        await(() -> health().contains("BKCONNECT") && published.containsKey("/gw/v1/event/gw1"));
        // The gateway's log lines go to the broker too.
        JSONObject logLine = new JSONObject(new String(published.get("/gw/v1/event/gw1"), StandardCharsets.UTF_8));
        assertEquals("gw1", logLine.getString("gw_id"));
        assertTrue(logLine.has("msg") && logLine.has("type") && logLine.has("timestamp"));

        broker.stopServer();
        broker = null;
        await(() -> health().contains("BKDISCONNECT"));
    }

    @Test
    public void hourlyReportIsPublishedAndItsAckRemovesIt() throws Exception {
        GatewayAdapter.getInstance(context).initializeGWWithConfig(config().toString());
        await(() -> published.containsKey("/gw/v1/data/gw1"));
        ByteBuffer report = ByteBuffer.wrap(published.get("/gw/v1/data/gw1"));
        byte[] header = new byte[7];
        report.get(header);
        assertArrayEquals(new byte[]{(byte) 0x8f, 0x50, (byte) 0x9a, 0x20, 0x6f, 0x50, 0x5c}, header);
        assertEquals(0, report.get());
        byte[] timestamp = new byte[17];
        report.get(timestamp);
        assertTrue(new String(timestamp, StandardCharsets.US_ASCII).matches("\\d{14}UTC"));
        int length = report.getInt();
        byte[] data = new byte[length - 4];
        report.get(data);
        // The report file: its header (gateway id, time, 0xF1), then the gateway's connect record.
        assertEquals("gw1            ", new String(data, 0, 15, StandardCharsets.US_ASCII));
        assertEquals((byte) 0xF1, data[29]);
        assertEquals("gw1            ", new String(data, 30, 15, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{0x21, 0x13, 0x01}, Arrays.copyOfRange(data, 59, 62));
        PosixCkSum ckSum = new PosixCkSum();
        ckSum.update(data, 0, data.length);
        assertEquals((int) ckSum.getValue(), report.getInt());
        // Read back as a received transfer, it encodes the same header, flag, length, data and checksum.
        byte[] again = new GwMqcpDataXfer("gw1", report.array(), 0).toBytes();
        assertArrayEquals(Arrays.copyOf(report.array(), 8), Arrays.copyOf(again, 8));
        assertArrayEquals(Arrays.copyOfRange(report.array(), 25, report.capacity()), Arrays.copyOfRange(again, 25, again.length));
        File sent = new File(context.getFilesDir(), "gateway_event.log.send");
        assertTrue(sent.exists());

        publish("/mqcp/gw/v1/data/gw1", ACK);
        await(() -> !sent.exists());
    }

    @Test
    public void serverCommandsAreAnsweredAndWearableWillsRecorded() throws Exception {
        GatewayAdapter.getInstance(context).initializeGWWithConfig(config().toString());
        await(() -> events.contains("subscribe /wear/v1/lwt/+"));
        assertTrue(events.contains("subscribe /mqcp/gw/v1/cmd/gw1"));
        byte[] restart = {0x4d, 0x22, 0x6a, (byte) 0xeb, 0x15, (byte) 0xd2, (byte) 0xd4, 0, 0, 2, 0, 0};
        publish("/mqcp/gw/v1/cmd/gw1", restart);
        await(() -> published.containsKey("/gw/v1/cmd/gw1"));
        byte[] ack = ACK.clone();
        assertArrayEquals(ack, published.remove("/gw/v1/cmd/gw1"));
        byte[] unknown = restart.clone();
        unknown[9] = 9;
        publish("/mqcp/gw/v1/cmd/gw1", unknown);
        await(() -> published.containsKey("/gw/v1/cmd/gw1"));
        ack[7] = 0;
        assertArrayEquals(ack, published.get("/gw/v1/cmd/gw1"));

        // A wearable's last will: recorded for the report and broadcast.
        publish("/wear/v1/lwt/356938035643809", new byte[]{(byte) 0xda, (byte) 0xc2, (byte) 0xe0, (byte) 0xf0, 0x69, 0x73, 0x77, 0});
        await(() -> broadcasts().stream().anyMatch(intent ->
                "com.torvetia.mqttsn.snconnection".equals(intent.getAction())
                        && "356938035643809".equals(intent.getStringExtra("com.torvetia.mqttsn.snclientid"))
                        && "BTDISCONNECT".equals(intent.getStringExtra("com.torvetia.mqttsn.healthstatus"))));
        byte[] records = java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), "gateway_event.log").toPath());
        assertEquals("356938035643809", new String(records, records.length - 32, 15, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{0x22, 0x13, 0x03}, Arrays.copyOfRange(records, records.length - 3, records.length));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for subject's key, signed by the issuer's key, valid for the given days. */
    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
                                               long days, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now + subject.hashCode()), new Date(now - 86400000L), new Date(now + days * 86400000L),
                new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static String pem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString().trim();
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    // Without Conscrypt, the OkHttp client that the app builds at its start finds no trust manager
    // it can use; the gateway runs here under a plain Application.
    @Config(application = android.app.Application.class)
    public void certificateNearExpiryIsRenewedAndTheSessionReconnects() throws Exception {
        // A broker on TLS that asks for the client's certificate, issued by the household's CA.
        KeyPair caKeys = rsa();
        X509Certificate ca = certificate("CN=ca", caKeys.getPublic(), "CN=ca", caKeys.getPrivate(), 730, true);
        KeyPair serverKeys = rsa();
        X509Certificate server = certificate("CN=localhost", serverKeys.getPublic(), "CN=ca", caKeys.getPrivate(), 365, false);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKeys.getPrivate(), "secret".toCharArray(), new Certificate[]{server, ca});
        keyStore.setCertificateEntry("ca", ca);
        File jks = new File(context.getCacheDir(), "broker.jks");
        try (OutputStream out = new FileOutputStream(jks)) {
            keyStore.store(out, "secret".toCharArray());
        }
        int sslPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            sslPort = socket.getLocalPort();
        }
        broker.stopServer();
        startBroker(Map.of("ssl_port", String.valueOf(sslPort), "jks_path", jks.getPath(), "key_store_type", "jks",
                "key_store_password", "secret", "key_manager_password", "secret", "need_client_auth", "true"));

        KeyPair clientKeys = rsa();
        X509Certificate client = certificate("CN=gw1", clientKeys.getPublic(), "CN=ca", caKeys.getPrivate(), 5, false);
        GatewayAdapter.getInstance(context).initializeGWWithConfig(config().put("brokerPort", sslPort)
                .put("rootCert", pem(ca)).put("clientCert", pem(client) + "\n" + pem(ca))
                .put("clientKey", pem(clientKeys.getPrivate())).put("renewWindow", 30).toString());
        await(() -> published.containsKey("/gw/v1/data/gw1"));
        publish("/mqcp/gw/v1/data/gw1", ACK);
        // The certificate expires within the renew window: the renewal is asked for.
        await(() -> published.containsKey("/gw/v1/cert/renew/gw1"));
        assertArrayEquals(new byte[]{(byte) 0xc9, (byte) 0xe6, 0x3a, (byte) 0xe1, 0x42, 0x72, (byte) 0x9d, 0, 0, 3, 'g', 'w', '1'},
                published.get("/gw/v1/cert/renew/gw1"));

        String deviceCert = pem(certificate("CN=gw1", clientKeys.getPublic(), "CN=ca", caKeys.getPrivate(), 365, false));
        byte[] json = new JSONObject().put("deviceCert", deviceCert).put("intermediateCert", pem(ca))
                .put("renewWindow", 45).toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer answer = ByteBuffer.allocate(10 + json.length);
        answer.put(new byte[]{(byte) 0xb2, 0x1a, (byte) 0x94, (byte) 0xbc, (byte) 0xe6, (byte) 0xd3, (byte) 0xc3, 1});
        answer.putShort((short) json.length).put(json);
        publish("/pi/gw/v1/cert/renew/gw1", answer.array());
        // The session is made again, with the renewed certificate.
        await(() -> events.stream().filter(event -> event.startsWith("connect gw1")).count() == 2);
        Intent stored = broadcasts().stream()
                .filter(intent -> "com.torvetia.mqttsn.config".equals(intent.getAction())).findFirst().get();
        JSONObject config = new JSONObject(stored.getStringExtra("com.torvetia.mqttsn.config"));
        assertEquals(deviceCert + "\n" + pem(ca), config.getString("clientCert"));
        assertEquals(45, config.getInt("renewWindow"));
    }

    /** The radio's stand-in: a mesh node's advertisement reaches the platform scanner. */
    private void advertise(String address, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static final String METER = "356938035643809";

    /** Bluetooth is on, and the app may scan and connect. */
    private void bluetoothOn() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @Test
    public void finderReachesTheMeshAndSignalStrengthBecomesMovement() throws Exception {
        bluetoothOn();
        JSONObject meter = new JSONObject().put("deviceId", METER).put("deviceAddress", 2)
                .put("deviceKey", "00112233445566778899aabbccddeeff").put("deviceKeyTime", 0).put("findEnable", false);
        GatewayAdapter adapter = GatewayAdapter.getInstance(context);
        adapter.initializeGWWithConfig(config().put("appKeyList", new JSONArray().put("63964771734fbd76e3b40519d1d94a48"))
                .put("deviceList", new JSONArray().put(meter)).toString());
        await(() -> health().contains("BTSCAN_GOOD"));
        adapter.setFinderEnabled(true, METER);
        assertTrue(GatewayAdapter.findAMeterEnabled);

        // The meter's iBeacon (major:minor from its IMEI) seen three times at -50 dBm.
        ByteBuffer beacon = ByteBuffer.allocate(30);
        beacon.put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00}).put(MeshNodeControl.I_BEACON_MANUFACTURE_DATA)
                .putInt(Integer.parseInt(METER.substring(8, 14))).put((byte) 0xC5);
        await(() -> {
            advertise("00:11:22:33:44:55", beacon.array(), -50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return broadcasts().stream().anyMatch(intent ->
                "com.torvetia.mqttsn.bluetooth".equals(intent.getAction())
                        && METER.equals(intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"))
                        && intent.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", -1) == 100);
        });
        adapter.setFinderEnabled(false, METER);
        assertFalse(GatewayAdapter.findAMeterEnabled);
    }

    /** An unprovisioned meter's advertisement: the mesh provisioning service with its device UUID. */
    private static byte[] unprovisioned(String imei) {
        UUID uuid = UUID.fromString(MeshParserUtils.uuidFromIMEI(imei));
        return ByteBuffer.allocate(29).put(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, 0x27, 0x18, 0x15, 0x16, 0x27, 0x18})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).putShort((short) 0).array();
    }

    @Test
    public void provisioningRequestsGoToPiAndItsVerdictIsBroadcast() throws Exception {
        bluetoothOn();
        List<String> verdicts = new CopyOnWriteArrayList<>();
        BroadcastReceiver piReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                verdicts.add(intent.getAction() + " " + intent.getStringExtra("EXTRA_DEVICE") + " " + intent.getIntExtra("EXTRA_DATA", -1));
            }
        };
        IntentFilter filter = new IntentFilter("NODE_AUTHORIZED_BY_PI");
        filter.addAction("NODE_DENIED_BY_PI");
        LocalBroadcastManager.getInstance(context).registerReceiver(piReceiver, filter);
        GatewayAdapter.getInstance(context).initializeGWWithConfig(config()
                .put("appKeyList", new JSONArray().put("63964771734fbd76e3b40519d1d94a48")).toString());
        await(() -> events.contains("subscribe /wear/v1/lwt/+") && health().contains("BTSCAN_GOOD"));

        // The meter asks to join: the gateway asks PI.
        await(() -> {
            advertise("00:11:22:33:44:66", unprovisioned(METER), -60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return published.containsKey("/gw/v1/provision/gw1");
        });
        JSONObject request = new JSONObject(new String(published.get("/gw/v1/provision/gw1"), StandardCharsets.UTF_8));
        assertEquals("gw1", request.getString("gateway_id"));
        assertTrue(request.getString("device_id").contains(METER));

        publish("/pi/gw/v1/provision/gw1", new JSONObject().put("version", "v1").put("device_id", METER)
                .put("device_address", 5).put("result", 1).toString().getBytes(StandardCharsets.UTF_8));
        await(() -> verdicts.contains("NODE_AUTHORIZED_BY_PI " + METER + " 5"));
        publish("/pi/gw/v1/provision/gw1", new JSONObject().put("version", "v1").put("device_id", "356938035643800")
                .put("result", 0).toString().getBytes(StandardCharsets.UTF_8));
        await(() -> verdicts.contains("NODE_DENIED_BY_PI 356938035643800 -1"));
    }
}
