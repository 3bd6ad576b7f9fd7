package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * MQTT SUBACK, the broker's answer to SUBSCRIBE.
 */
public class MqttSuback extends MqttMessage {

    private final int msgId;
    private final byte[] returnCodes;

    /** Decodes a whole SUBACK frame. */
    public MqttSuback(byte[] frame) {
        super(SUBACK);
        int offset = bodyOffset(frame, SUBACK, 3);
        msgId = readUint16(frame, offset);
        returnCodes = Arrays.copyOfRange(frame, offset + 2, frame.length);
    }

    public int getMsgId() {
        return msgId;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeUint16(body, msgId);
        body.write(returnCodes, 0, returnCodes.length);
        return frame(SUBACK << 4, body.toByteArray());
    }
}
