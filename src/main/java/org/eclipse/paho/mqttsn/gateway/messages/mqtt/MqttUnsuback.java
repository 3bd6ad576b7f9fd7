package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT UNSUBACK, the broker's answer to UNSUBSCRIBE.
 */
public class MqttUnsuback extends MqttMessage {

    private final int msgId;

    /** Decodes a whole UNSUBACK frame. */
    public MqttUnsuback(byte[] frame) {
        super(UNSUBACK);
        msgId = readUint16(frame, bodyOffset(frame, UNSUBACK, 2));
    }

    @Override
    public byte[] toBytes() {
        return frame(UNSUBACK << 4, new byte[] {(byte) (msgId >> 8), (byte) msgId});
    }
}
