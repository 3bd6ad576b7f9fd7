package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The gateway's Bluetooth mesh client side: runs MeshNodeControl (the scan and its node servers)
 * on the main thread, where the scan results and the local broadcasts arrive, and passes the
 * finder configuration ("DEVICE_UPDATE") to it. Created by reflection from
 * GWParameters.getClientIntString().
 */
public class MeshClientInterface implements ClientInterface {

    private static final String ACTION_DEVICE_UPDATE = "DEVICE_UPDATE";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private volatile MeshNodeControl mControl;
    private volatile boolean mStopped;

    private final BroadcastReceiver mDeviceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mControl != null) {
                mControl.deviceUpdate();
            }
        }
    };

    public MeshClientInterface() {
    }

    /**
     * Checks that the mesh side can run (a Bluetooth adapter and the network key) and starts it
     * on the main thread: at once when called there, otherwise as soon as the main thread runs.
     */
    @Override
    public void initialize(Context context) throws MqttsException {
        mContext = context;
        final String networkKey = GWParameters.getNetworkKey();
        if (networkKey == null || !networkKey.matches("[0-9a-fA-F]{32}")) {
            throw new MqttsException("No mesh network key (16 octets of hex) in the configuration.");
        }
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null) {
            throw new MqttsException("Bluetooth is not available.");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start();
        } else {
            mMainHandler.post(() -> {
                try {
                    start();
                } catch (MqttsException e) {
                    GatewayLogger.log(5, "MCI mesh side not started: " + e.getMessage());
                }
            });
        }
    }

    private void start() throws MqttsException {
        if (mStopped || mControl != null) {
            return;
        }
        final MeshNodeControl control = new MeshNodeControl(mContext);
        mControl = control;
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeviceUpdateReceiver,
                new IntentFilter(ACTION_DEVICE_UPDATE));
        control.start();
        // a finder configured before the start sent its DEVICE_UPDATE to nobody
        if (GWParameters.isFinderEnabled()) {
            control.deviceUpdate();
        }
        GatewayLogger.log(3, "MCI mesh side started");
    }

    /**
     * The mesh side carries no MQTT-SN: its links are mesh proxy links, and a node server has no
     * way to send a gateway message. The message is logged and not sent.
     */
    @Override
    public void broadcastMsg(MqttsMessage msg) {
        broadcastMsg(0, msg);
    }

    @Override
    public void broadcastMsg(int radius, MqttsMessage msg) {
        final MeshNodeControl control = mControl;
        final int servers = control != null ? control.getMeshNodeTable().size() : 0;
        GatewayLogger.log(2, "MCI MQTT-SN message " + msg.getMsgType() + " (" + msg.toBytes().length
                + " bytes, radius " + radius + ") not sent: no MQTT-SN bearer on the mesh ("
                + servers + " node server entries)");
    }

    /**
     * Stops the scan, lets every device go and stops listening for DEVICE_UPDATE, on the main
     * thread.
     */
    public void stop() {
        mStopped = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shutDown();
        } else {
            mMainHandler.post(this::shutDown);
        }
    }

    private void shutDown() {
        final MeshNodeControl control = mControl;
        if (control == null) {
            return;
        }
        mControl = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeviceUpdateReceiver);
        control.stop();
        GatewayLogger.log(3, "MCI mesh side stopped");
    }
}
