package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/**
 * MQTT SUBSCRIBE for one topic filter, sent by the gateway.
 */
public class MqttSubscribe extends MqttMessage {

    private String topicName;
    private int requestedQoS;
    private int msgId;

    public MqttSubscribe() {
        super(SUBSCRIBE);
    }

    /** The fixed header carries the flags 0x02 that the protocol requires for SUBSCRIBE. */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeUint16(body, msgId & 0xFFFF);
        writeString(body, topicName);
        body.write(requestedQoS & 0x03);
        return frame((SUBSCRIBE << 4) | 0x02, body.toByteArray());
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setRequestedQoS(int requestedQoS) {
        this.requestedQoS = requestedQoS;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }
}
