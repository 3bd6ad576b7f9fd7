package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The handler of a client that reaches the gateway by address: its MQTT-SN messages go to the
 * gateway's handler; the last shutdown message tells the listener that the gateway side stopped.
 */
public class ClientMsgHandler extends MsgHandler {
    private final ClientAddress clientAddress;
    private OnHandlerEventListener listener;

    public ClientMsgHandler(ClientAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    @Override
    public void initialize(Context context) {
        GatewayLogger.log(2, "CMH " + clientAddress.getId() + " initialized");
    }

    public void registerListener(OnHandlerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMqttsMessage(MqttsMessage msg) {
        GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress()).handleMqttsMessage(msg);
    }

    @Override
    public void handleMqttMessage(MqttMessage msg) {
        GatewayLogger.log(2, "CMH " + clientAddress.getId() + " MQTT message " + msg.getMsgType() + " not for a client");
    }

    @Override
    public void handleControlMessage(ControlMessage msg) {
        if (msg.getMsgType() == 8 && listener != null) {
            listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNGWCLIENT);
        }
    }
}
