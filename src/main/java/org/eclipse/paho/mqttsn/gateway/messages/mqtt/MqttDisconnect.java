package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT DISCONNECT, sent by the gateway to close its broker session cleanly.
 */
public class MqttDisconnect extends MqttMessage {

    public MqttDisconnect() {
        super(DISCONNECT);
    }

    @Override
    public byte[] toBytes() {
        return frame(DISCONNECT << 4, new byte[0]);
    }
}
