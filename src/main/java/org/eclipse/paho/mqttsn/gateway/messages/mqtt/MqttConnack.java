package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT CONNACK, the broker's answer to CONNECT.
 */
public class MqttConnack extends MqttMessage {

    private final int ackFlags;
    private final int returnCode;

    /** Decodes a whole CONNACK frame. */
    public MqttConnack(byte[] frame) {
        super(CONNACK);
        int offset = bodyOffset(frame, CONNACK, 2);
        ackFlags = frame[offset] & 0xFF;
        returnCode = frame[offset + 1] & 0xFF;
    }

    /** 0 when the connection was accepted. */
    public int getReturnCode() {
        return returnCode;
    }

    @Override
    public byte[] toBytes() {
        return frame(CONNACK << 4, new byte[] {(byte) ackFlags, (byte) returnCode});
    }
}
