package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * REGISTER, received from a client: TopicId (big-endian uint16, 0 from a client), MsgId
 * (big-endian uint16), then the topic name in UTF-8.
 */
public class MqttsRegister extends MqttsMessage {

    private int topicId;
    private int msgId;
    private String topicName;

    /**
     * Decodes a received message, length field first.
     * @throws IllegalArgumentException if the bytes are not a whole REGISTER message
     */
    public MqttsRegister(byte[] data) {
        super(REGISTER);
        byte[] body = body(data, REGISTER);
        if (body.length < 4) {
            throw new IllegalArgumentException("REGISTER shorter than its fixed fields");
        }
        topicId = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
        msgId = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
        topicName = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
    }

    public String getTopicName() {
        return topicName;
    }

    @Override
    public byte[] toBytes() {
        byte[] name = topicName.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[4 + name.length];
        body[0] = (byte) (topicId >> 8);
        body[1] = (byte) topicId;
        body[2] = (byte) (msgId >> 8);
        body[3] = (byte) msgId;
        System.arraycopy(name, 0, body, 4, name.length);
        return frame(body);
    }
}
