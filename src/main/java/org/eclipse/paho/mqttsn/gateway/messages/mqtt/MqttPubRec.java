package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT PUBREC, the first acknowledgement of a QoS 2 PUBLISH, in either direction.
 */
public class MqttPubRec extends MqttMessage {

    private final int msgId;

    public MqttPubRec(int msgId) {
        super(PUBREC);
        this.msgId = msgId;
    }

    /** Decodes a whole PUBREC frame. */
    public MqttPubRec(byte[] frame) {
        super(PUBREC);
        msgId = readUint16(frame, bodyOffset(frame, PUBREC, 2));
    }

    public int getMsgId() {
        return msgId;
    }

    @Override
    public byte[] toBytes() {
        return frame(PUBREC << 4, new byte[] {(byte) (msgId >> 8), (byte) msgId});
    }
}
