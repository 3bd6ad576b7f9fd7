package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * MQTT PUBLISH, sent to and received from the broker. At QoS 0 it carries no message id.
 */
public class MqttPublish extends MqttMessage {

    private boolean dup;
    private int qos;
    private boolean retain;
    private String topicName;
    private int msgId;
    private byte[] payload = new byte[0];

    public MqttPublish() {
        super(PUBLISH);
    }

    /** Decodes a whole PUBLISH frame. */
    public MqttPublish(byte[] frame) {
        super(PUBLISH);
        int offset = bodyOffset(frame, PUBLISH, 2);
        dup = (frame[0] & 0x08) != 0;
        qos = (frame[0] >> 1) & 0x03;
        retain = (frame[0] & 0x01) != 0;
        if (qos == 3)
            throw new IllegalArgumentException("MQTT PUBLISH with QoS 3");
        int topicLength = readUint16(frame, offset);
        offset += 2;
        if (offset + topicLength + (qos > 0 ? 2 : 0) > frame.length)
            throw new IllegalArgumentException("MQTT PUBLISH frame too short");
        topicName = new String(frame, offset, topicLength, StandardCharsets.UTF_8);
        offset += topicLength;
        if (qos > 0) {
            msgId = readUint16(frame, offset);
            offset += 2;
        }
        payload = Arrays.copyOfRange(frame, offset, frame.length);
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, topicName);
        if (qos > 0) writeUint16(body, msgId & 0xFFFF);
        if (payload != null) body.write(payload, 0, payload.length);
        int header = (PUBLISH << 4) | ((qos & 0x03) << 1);
        if (dup) header |= 0x08;
        if (retain) header |= 0x01;
        return frame(header, body.toByteArray());
    }

    public void setDup(boolean dup) {
        this.dup = dup;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getMsgId() {
        return msgId;
    }

    /** Only encoded when QoS is 1 or 2. */
    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
