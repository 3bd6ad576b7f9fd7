package org.eclipse.paho.mqttsn.gateway.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The handler of one Bluetooth mesh client: its MQTT-SN messages go to the gateway's handler; the
 * last shutdown message stops its timers and tells the listener that the client side stopped.
 */
public class BLEClientMsgHandler extends MsgHandler {
    private final BluetoothDevice device;
    private OnHandlerEventListener listener;
    private ClientInterface clientInterface;

    public BLEClientMsgHandler(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void initialize(Context context) {
        GatewayLogger.log(2, "BCMH " + device + " initialized");
    }

    public void registerListener(OnHandlerEventListener listener) {
        this.listener = listener;
    }

    public void setClientInterface(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void handleMqttsMessage(MqttsMessage msg) {
        GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress()).handleMqttsMessage(msg);
    }

    @Override
    public void handleMqttMessage(MqttMessage msg) {
        GatewayLogger.log(2, "BCMH " + device + " MQTT message " + msg.getMsgType() + " not for a client");
    }

    @Override
    public void handleControlMessage(ControlMessage msg) {
        if (msg.getMsgType() == 7 || msg.getMsgType() == 8) {
            if (device != null) {
                TimerService.getInstance().unregister(device);
            }
            if (msg.getMsgType() == 8 && listener != null) {
                listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT);
            }
        }
    }
}
