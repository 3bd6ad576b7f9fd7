package standin.nano;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Nano BLE Wi-Fi device (the device that the app hands Wi-Fi credentials to). It
 * advertises its manufacturer data (vendor byte, 6 name bytes, ticks as uint32 little-endian) to
 * the app's LE scans (ShadowNanoLeScanner), asks for bonding once the app connects, serves the
 * Event, Command, Arms and Pin services (ShadowNanoGatt routes the app's writes here), takes
 * commands only after the PIN it derives from its own advertisement has been written, and answers
 * them on the command service's Rx characteristic:
 * {@code wifiscan clear 6} lists the networks it was given, {@code ble_wificonfig ...} accepts a
 * network it sees (status="OK") and refuses any other, and {@code wifistatus} reports
 * "state = up" once it has joined the network with the right password, upDelayMillis after the
 * config. Replies end with TERMINATOR. The service and characteristic ids other than the Pin
 * service's, the terminator and the scan line layout are this stand-in's choice (blank in the
 * app's first commit; the app uses the same values).
 */
public final class NanoDevice {
    public static final UUID EVENT_SERVICE = UUID.fromString("8D53DC1D-1DB7-4CD3-868B-8A527460AA84");
    public static final UUID ARMS_SERVICE = UUID.fromString("B3B36901-50D3-4044-808D-50835B13A6CD");
    public static final UUID COMMAND_SERVICE = UUID.fromString("D0611E78-BBB4-4591-A5F8-487910AE4366");
    public static final UUID COMMAND_RX = UUID.fromString("8667556C-9A37-4C91-84ED-54EE27D90049");
    public static final UUID COMMAND_TX = UUID.fromString("AF0BADB1-5B99-43CD-917A-A77BC549E3CC");
    public static final UUID PIN_SERVICE = UUID.fromString("02D351D3-1F21-2691-0C4B-058401CD40A4");
    public static final UUID PIN_TX = UUID.fromString("071C725F-C9D6-F3BA-5B42-B99CAC61CF0D");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Ends every reply (9 characters). */
    public static final String TERMINATOR = "\r\n<END>\r\n";
    private static final String[] NAME_BASES = {"Living", "Thermo", "Indoor", "Watch", "spkr", "AudioM", "Multi",
            "TVCon", "Cable", "Remote", "Mic", "Press", "Link", "Sync", "HSLink", "RTMicr"};

    static final List<NanoDevice> advertising = new ArrayList<>();
    static final Map<BluetoothGatt, NanoDevice> connections = new ConcurrentHashMap<>();

    /** A Wi-Fi network in the device's reach. */
    public static final class Network {
        final String ssid;
        final int rssi;
        final int channel;
        final String security;
        final String password;

        /** security: "WPA2", "WPA", "WEP" or "open"; rssi as the device reports it (positive). */
        public Network(String ssid, int rssi, int channel, String security, String password) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.channel = channel;
            this.security = security;
            this.password = password;
        }
    }

    private final Context context;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final byte[] manufacturerData;
    private final List<Network> networks;
    private final long upDelayMillis;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private boolean authenticated;
    private Network joining;
    private String joiningPassword;
    private long upAt = Long.MAX_VALUE;

    /**
     * A device at this address with these advertised bytes (vendor 0x20 or 0x21, 6 name bytes)
     * and ticks, which sees these networks and is up on a network upDelayMillis after its config.
     */
    public NanoDevice(Context context, String address, int vendor, byte[] nameBytes, int ticks,
                      List<Network> networks, long upDelayMillis) {
        this.context = context;
        this.networks = networks;
        this.upDelayMillis = upDelayMillis;
        manufacturerData = new byte[11];
        manufacturerData[0] = (byte) vendor;
        System.arraycopy(nameBytes, 0, manufacturerData, 1, 6);
        for (int i = 0; i < 4; i++) {
            manufacturerData[7 + i] = (byte) (ticks >> (8 * i));
        }
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(friendlyName());
        shadow.setGattConnectionInterceptor(this::connected);
    }

    /** Starts advertising. */
    public NanoDevice powerOn() {
        synchronized (advertising) {
            // Devices of an earlier test's application are gone.
            advertising.removeIf(d -> d.context != context);
            advertising.add(this);
        }
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Whether an app is connected to the device's GATT server. */
    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    private int crc(boolean pin) {
        int crc = 0;
        int acc = 0;
        for (int i = 6; i >= 1; i--) {
            acc = (acc << 2) & 0xFFFF;
            int term = (manufacturerData[i] & 0xFF) ^ (i - 1);
            if (pin && i == 6) {
                term = (manufacturerData[i] & 0xFF) ^ ((manufacturerData[7] & 0xFF) ^ 5);
            }
            acc = (acc + term) & 0xFFFF;
            crc = (crc + acc) & 0xFFFF;
        }
        return crc;
    }

    private String friendlyName() {
        int crc = crc(false);
        return NAME_BASES[crc >> 12] + " " + (crc & 0xFFF);
    }

    /** One advertisement, as a scan result. */
    ScanResult advertisement() {
        byte[] record = new byte[2 + 2 + manufacturerData.length];
        record[0] = (byte) (3 + manufacturerData.length);
        record[1] = (byte) 0xFF;
        record[2] = 0x59;
        record[3] = 0x00;
        System.arraycopy(manufacturerData, 0, record, 4, manufacturerData.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    void advertiseTo(ScanCallback callback) {
        radio.postDelayed(() -> {
            synchronized (advertising) {
                if (!advertising.contains(this)) {
                    return;
                }
            }
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
        }, 300);
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        authenticated = false;
        connections.put(gatt, this);
        synchronized (advertising) {
            advertising.remove(this);
        }
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service(EVENT_SERVICE));
        shadow.addDiscoverableService(service(ARMS_SERVICE));
        BluetoothGattService commands = service(COMMAND_SERVICE);
        rx = new BluetoothGattCharacteristic(COMMAND_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        commands.addCharacteristic(rx);
        commands.addCharacteristic(writable(COMMAND_TX));
        shadow.addDiscoverableService(commands);
        BluetoothGattService pin = service(PIN_SERVICE);
        pin.addCharacteristic(writable(PIN_TX));
        shadow.addDiscoverableService(pin);
        shadow.allowCharacteristicNotification(rx);
        // The link comes up, then the device asks for bonding.
        radio.postDelayed(gatt::connect, 200);
        radio.postDelayed(() -> bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING), 500);
        radio.postDelayed(() -> bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED), 1000);
    }

    private static BluetoothGattService service(UUID id) {
        return new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic writable(UUID id) {
        return new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private void bond(int previous, int state) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(state);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /** The app wrote value to characteristic ch (any thread). */
    synchronized void written(BluetoothGattCharacteristic ch, byte[] value) {
        if (PIN_TX.equals(ch.getUuid())) {
            long written = value.length == 4
                    ? (value[0] & 0xFFL) | (value[1] & 0xFFL) << 8 | (value[2] & 0xFFL) << 16 | (value[3] & 0xFFL) << 24 : -1;
            authenticated = device.getBondState() == BluetoothDevice.BOND_BONDED
                    && written == crc(true);
        } else if (COMMAND_TX.equals(ch.getUuid())) {
            for (byte b : value) {
                if (b == 0x0D) {
                    String line = new String(command.toByteArray(), StandardCharsets.US_ASCII);
                    command.reset();
                    String reply = authenticated ? answer(line) : line + "\r\nERROR: not authenticated";
                    radio.postDelayed(() -> notifyRx(reply + TERMINATOR), 50);
                } else {
                    command.write(b);
                }
            }
        }
    }

    private String answer(String line) {
        if (line.equals("wifiscan clear 6")) {
            StringBuilder reply = new StringBuilder(line).append("\r\n").append(networks.size());
            for (Network n : networks) {
                reply.append("\r\n").append(scanLine(n));
            }
            return reply.toString();
        }
        Matcher config = Pattern.compile("ble_wificonfig ssid \"(.*)\" psk \"(.*)\" wifisec (\\d+) wifimode \"(\\w+)\" wificipher (\\d+)").matcher(line);
        if (config.matches()) {
            for (Network n : networks) {
                if (n.ssid.equals(config.group(1))) {
                    joining = n;
                    joiningPassword = config.group(2);
                    upAt = SystemClock.uptimeMillis() + upDelayMillis;
                    return line + "\r\nstatus=\"OK\"";
                }
            }
            return line + "\r\nstatus=\"ERROR\" reason=\"network not found\"";
        }
        if (line.equals("wifistatus")) {
            boolean up = joining != null && joining.password.equals(joiningPassword) && SystemClock.uptimeMillis() >= upAt;
            return line + "\r\nssid = " + (joining == null ? "" : joining.ssid) + "\r\nstate = " + (up ? "up" : "down");
        }
        return line + "\r\nERROR: unknown command";
    }

    /**
     * One scanned network: name + ':' TAB rssi TAB '[' then, separated by ',': channel, security
     * enabled, 0, RSN cipher, RSN auth, WPA cipher, WPA auth, AP type, AP serial.
     */
    private static String scanLine(Network n) {
        int secure = n.security.equals("open") ? 0 : 1;
        int rsnCipher = n.security.equals("WPA2") ? 8 : 0;
        int rsnAuth = n.security.equals("WPA2") ? 1 : 0;
        int wpaCipher = n.security.equals("WPA") ? 4 : 0;
        int wpaAuth = n.security.equals("WPA") ? 1 : 0;
        return n.ssid + ":\t" + n.rssi + "\t[" + n.channel + "," + secure + ",0," + rsnCipher + "," + rsnAuth + ","
                + wpaCipher + "," + wpaAuth + ",AP,0";
    }

    private void notifyRx(String reply) {
        if (!isConnected()) {
            return;
        }
        BluetoothGattCallback callback = ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // Notifications carry at most 20 bytes.
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] part = java.util.Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            callback.onCharacteristicChanged(gatt, rx, part);
        }
    }

    void disconnected(BluetoothGatt gatt) {
        if (gatt == this.gatt) {
            authenticated = false;
        }
    }
}
