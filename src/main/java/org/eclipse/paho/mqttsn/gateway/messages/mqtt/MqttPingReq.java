package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT PINGREQ, the gateway's keep-alive ping to the broker.
 */
public class MqttPingReq extends MqttMessage {

    public MqttPingReq() {
        super(PINGREQ);
    }

    @Override
    public byte[] toBytes() {
        return frame(PINGREQ << 4, new byte[0]);
    }
}
