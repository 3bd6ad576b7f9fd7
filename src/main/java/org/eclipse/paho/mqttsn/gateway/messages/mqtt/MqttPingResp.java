package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT PINGRESP, the broker's answer to PINGREQ.
 */
public class MqttPingResp extends MqttMessage {

    /** Decodes a whole PINGRESP frame. */
    public MqttPingResp(byte[] frame) {
        super(PINGRESP);
        bodyOffset(frame, PINGRESP, 0);
    }

    @Override
    public byte[] toBytes() {
        return frame(PINGRESP << 4, new byte[0]);
    }
}
