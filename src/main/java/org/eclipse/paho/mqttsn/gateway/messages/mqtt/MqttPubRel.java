package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * MQTT PUBREL, the release step of a QoS 2 exchange, in either direction.
 */
public class MqttPubRel extends MqttMessage {

    private int msgId;

    public MqttPubRel() {
        super(PUBREL);
    }

    /** Decodes a whole PUBREL frame. */
    public MqttPubRel(byte[] frame) {
        super(PUBREL);
        msgId = readUint16(frame, bodyOffset(frame, PUBREL, 2));
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    /** The fixed header carries the flags 0x02 that the protocol requires for PUBREL. */
    @Override
    public byte[] toBytes() {
        return frame((PUBREL << 4) | 0x02, new byte[] {(byte) (msgId >> 8), (byte) msgId});
    }
}
