package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT PUBACK, the acknowledgement of a QoS 1 PUBLISH, in either direction.
 */
public class MqttPuback extends MqttMessage {

    private final int msgId;

    public MqttPuback(int msgId) {
        super(PUBACK);
        this.msgId = msgId;
    }

    /** Decodes a whole PUBACK frame. */
    public MqttPuback(byte[] frame) {
        super(PUBACK);
        msgId = readUint16(frame, bodyOffset(frame, PUBACK, 2));
    }

    @Override
    public byte[] toBytes() {
        return frame(PUBACK << 4, new byte[] {(byte) (msgId >> 8), (byte) msgId});
    }
}
