package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT PUBCOMP, the last step of a QoS 2 exchange, in either direction.
 */
public class MqttPubComp extends MqttMessage {

    private int msgId;

    public MqttPubComp() {
        super(PUBCOMP);
    }

    /** Decodes a whole PUBCOMP frame. */
    public MqttPubComp(byte[] frame) {
        super(PUBCOMP);
        msgId = readUint16(frame, bodyOffset(frame, PUBCOMP, 2));
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    @Override
    public byte[] toBytes() {
        return frame(PUBCOMP << 4, new byte[] {(byte) (msgId >> 8), (byte) msgId});
    }
}
