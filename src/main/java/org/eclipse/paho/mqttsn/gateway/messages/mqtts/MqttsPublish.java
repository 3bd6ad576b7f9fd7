package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * PUBLISH, received from a client: Flags, TopicId (big-endian uint16), MsgId (big-endian uint16),
 * then the data. In the flags, bit 7 is DUP, bits 6-5 the QoS (binary 11 meaning QoS -1), bit 4
 * RETAIN and bits 1-0 the topic id type (0 normal, 1 predefined, 2 short topic name).
 */
public class MqttsPublish extends MqttsMessage {

    private boolean dup;
    private int qos;
    private boolean retain;
    private int topicIdType;
    private int topicId;
    private String shortTopicName;
    private int msgId;
    private byte[] data;

    /**
     * Decodes a received message, length field first.
     * @throws IllegalArgumentException if the bytes are not a whole PUBLISH message
     */
    public MqttsPublish(byte[] data) {
        super(PUBLISH);
        byte[] body = body(data, PUBLISH);
        if (body.length < 5) {
            throw new IllegalArgumentException("PUBLISH shorter than its fixed fields");
        }
        int flags = body[0] & 0xFF;
        dup = (flags & 0x80) != 0;
        qos = (flags >> 5) & 0x03;
        if (qos == 3) {
            qos = -1;
        }
        retain = (flags & 0x10) != 0;
        topicIdType = flags & 0x03;
        topicId = ((body[1] & 0xFF) << 8) | (body[2] & 0xFF);
        if (topicIdType == 2) {
            shortTopicName = new String(body, 1, 2, StandardCharsets.UTF_8);
        }
        msgId = ((body[3] & 0xFF) << 8) | (body[4] & 0xFF);
        this.data = new byte[body.length - 5];
        System.arraycopy(body, 5, this.data, 0, this.data.length);
    }

    public int getTopicIdType() {
        return topicIdType;
    }

    /**
     * @return 0, 1, 2, or -1 for QoS -1
     */
    public int getQos() {
        return qos;
    }

    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the two characters of the topic id field when the topic id type is 2 (short topic
     *         name), otherwise null
     */
    public String getShortTopicName() {
        return shortTopicName;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] toBytes() {
        byte[] body = new byte[5 + data.length];
        body[0] = (byte) ((dup ? 0x80 : 0) | ((qos & 0x03) << 5) | (retain ? 0x10 : 0)
                | (topicIdType & 0x03));
        body[1] = (byte) (topicId >> 8);
        body[2] = (byte) topicId;
        body[3] = (byte) (msgId >> 8);
        body[4] = (byte) msgId;
        System.arraycopy(data, 0, body, 5, data.length);
        return frame(body);
    }
}
