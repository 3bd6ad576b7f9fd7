package com.valrelor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.galvotec.att.arocollector.Packet;
import com.valrelor.arotcpcollector.ClientPacketWriterImpl;
import com.valrelor.arotcpcollector.session.SessionManager;
import com.valrelor.arotcpcollector.socket.SocketData;
import com.valrelor.arotcpcollector.socket.SocketNIODataService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.VpnServiceUtil;
import nielsen.metersdk.localvpn.VpnWatchdog;
import nielsen.metersdk.localvpn.net.NetworkState;
import nielsen.metersdk.localvpn.net.NetworkStateChangeListener;
import nielsen.metersdk.localvpn.net.NetworkStateController;
import nielsen.metersdk.localvpn.util.ThreadCache;
import nielsen.metersdk.meters.EMMVpnMeter;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * The local VPN's service, which EMMVpnMeter starts and stops. It builds the tunnel (all IPv4
 * traffic of the device), reads the apps' IP packets from the TUN descriptor into the packet
 * session engine, which relays them over sockets kept out of the tunnel, and writes the engine's
 * answers back. It reports the tunnel's and the network's state in the vpn_status_* parameters that
 * Vpn.Status reads, and follows the network: a device that the VPN config rules exclude gets the VPN
 * disabled, and a network change that the rules mark for a restart restarts it.
 */
public class BuffaloVpnService extends VpnService implements NetworkStateChangeListener {
    private static final String TAG = "BRO:BuffaloVpnService";
    // The tunnel's own address, in a private range.
    private static final String TUNNEL_ADDRESS = "10.0.0.2";
    private static final int MTU = 1500;
    private static final long WATCHDOG_PERIOD = 60000L;

    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private ParcelFileDescriptor tun;
    private ThreadPoolExecutor pool;
    private SocketNIODataService dataService;
    private NetworkStateController networkStateController;
    private VpnWatchdog watchdog;
    private volatile boolean running;
    // Whether the network the tunnel started on has been reported; only a later change restarts.
    private boolean networkKnown;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && EMMVpnMeter.ACTION_DISCONNECT.equals(intent.getAction())) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!running && !startTunnel()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    /**
     * The user took the VPN away, or another app's VPN replaced it.
     */
    @Override
    public void onRevoke() {
        FDL.d(TAG, "onRevoke");
        params.putBoolPref(this, "vpn_connected_since_last_disconnection_external", false);
        stopTunnel();
        super.onRevoke();
    }

    private synchronized boolean startTunnel() {
        try {
            Builder builder = new Builder().setSession(TAG).setMtu(MTU).addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if (linkProperties != null) {
                for (InetAddress dnsServer : linkProperties.getDnsServers()) {
                    if (dnsServer instanceof Inet4Address) {
                        builder.addDnsServer(dnsServer);
                    }
                }
            }
            tun = builder.establish();
            if (tun == null) {
                FDL.e(TAG, "establish: no consent");
                return false;
            }
            pool = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            SessionManager sessionManager = new SessionManager(pool);
            SocketData.getInstance().setClientPacketWriter(new ClientPacketWriterImpl(new FileOutputStream(tun.getFileDescriptor())));
            dataService = new SocketNIODataService(sessionManager);
            watchdog = new VpnWatchdog();
            dataService.setWatchdog(watchdog);
            VpnServiceUtil.getInstance().setVpnService(this);
            networkKnown = false;
            networkStateController = new NetworkStateController(this);
            networkStateController.addChangeListener(this);
            sessionManager.setNetworkStateController(networkStateController);
            networkStateController.start();
            running = true;
            NielsenThreadFactory threadFactory = NielsenThreadFactory.getInstance();
            threadFactory.getInstance(dataService, TAG).start();
            FileDescriptor tunDescriptor = tun.getFileDescriptor();
            Thread reader = threadFactory.getInstance(() -> readTun(tunDescriptor), TAG);
            reader.setDaemon(true);
            reader.start();
            watchdog.start(WATCHDOG_PERIOD, this::onStall);
            params.putStringPref(this, "vpn_static_ipvx_type", MeterSdkNames.getInstance().VPN_IPV4);
            params.putBoolPref(this, "vpn_connected_since_last_disconnection_external", true);
            params.putBoolPref(this, "vpn_status_connected", true);
            FDL.d(TAG, "tunnel up");
            return true;
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
            stopTunnel();
            return false;
        }
    }

    private synchronized void stopTunnel() {
        if (tun == null) {
            return;
        }
        running = false;
        try {
            if (watchdog != null) {
                watchdog.stop();
            }
            if (networkStateController != null) {
                networkStateController.removeChangeListener(this);
                networkStateController.stop();
            }
            if (dataService != null) {
                dataService.shutdown();
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        VpnServiceUtil.getInstance().setVpnService(null);
        try {
            tun.close();
        } catch (IOException e) {
            FDL.e(TAG, "IOException", e);
        }
        tun = null;
        params.putBoolPref(this, "vpn_status_connected", false);
        FDL.d(TAG, "tunnel down");
    }

    /**
     * Each read of the TUN descriptor is one IP packet of an app.
     */
    private void readTun(FileDescriptor tunDescriptor) {
        ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        byte[] buffer = new byte[Short.MAX_VALUE];
        FileInputStream in = new FileInputStream(tunDescriptor);
        try {
            while (running) {
                int length = in.read(buffer);
                if (length < 0) {
                    break;
                }
                // The engine cannot take an empty packet.
                if (length > 0) {
                    Packet packet = new Packet();
                    packet.setBuffer(Arrays.copyOf(buffer, length), length, TAG, null);
                    SocketData.getInstance().transmitData(packet, 0, threadSession);
                }
            }
        } catch (IOException e) {
            if (running) {
                FDL.e(TAG, "IOException", e);
            }
        }
    }

    private void onStall() {
        FDL.e(TAG, "the packet engine stopped answering: restarting the VPN");
        restartVpn();
    }

    private synchronized void restartVpn() {
        stopTunnel();
        if (!startTunnel()) {
            stopSelf();
        }
    }

    /**
     * The parameters that Vpn.Status reads, vpn_status_ipv4_enabled last: Vpn.Status rebuilds its
     * network state when that one changes.
     */
    private void writeNetworkState(NetworkState networkState) {
        params.putBoolPref(this, "vpn_status_ipv6_enabled", networkState.isIPvXEnabledArray[1]);
        params.putStringPref(this, "interface_name", networkState.name);
        params.putStringPref(this, "type_name", networkState.typeName);
        params.putBoolPref(this, "ipv4_ip", networkState.isIPvXAddressArray[0]);
        params.putBoolPref(this, "ipv6_ip", networkState.isIPvXAddressArray[1]);
        params.putBoolPref(this, "ipv4_route", networkState.isIPvXRouteArray[0]);
        params.putBoolPref(this, "ipv6_route", networkState.isIPvXRouteArray[1]);
        params.putBoolPref(this, "ipv4_dns", networkState.isIPvXDnsArray[0]);
        params.putBoolPref(this, "ipv6_dns", networkState.isIPvXDnsArray[1]);
        params.putBoolPref(this, "device_not_excluded", networkState.isDeviceNotExcluded);
        params.putBoolPref(this, "requires_restart", networkState.isRestartRequired);
        params.putBoolPref(this, "private_dns", networkState.isPrivateDnsActive);
        params.putBoolPref(this, "vpn_status_ipv4_enabled", networkState.isIPvXEnabledArray[0]);
    }

    @Override
    public void onIPvXEnabled(NetworkState networkState) {
        writeNetworkState(networkState);
        boolean networkChanged = networkKnown;
        networkKnown = true;
        if (!networkState.isDeviceNotExcluded) {
            FDL.d(TAG, "the VPN config rules exclude this device on " + networkState.typeName);
            networkStateController.disableVPN();
        } else if (networkState.isRestartRequired && networkChanged) {
            FDL.d(TAG, "the VPN config rules restart the VPN on " + networkState.typeName);
            restartVpn();
        }
    }

    @Override
    public void onNetworkChanged(NetworkState networkState) {
        writeNetworkState(networkState);
    }

    @Override
    public void onNetworkAvailable() {
        FDL.d(TAG, "onNetworkAvailable");
    }

    @Override
    public void onProxyAddressChange(InetAddress inetAddress) {
        params.putBoolPref(this, "vpn_status_proxy_enabled", networkStateController.isProxyEnabled());
    }

    @Override
    public void onProxyHostChange(String host) {
        params.putBoolPref(this, "vpn_status_proxy_enabled", networkStateController.isProxyEnabled());
    }
}
