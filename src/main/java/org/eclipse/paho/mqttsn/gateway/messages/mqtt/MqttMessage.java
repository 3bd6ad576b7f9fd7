package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the MQTT 3.1.1 control packets exchanged with the broker.
 */
public abstract class MqttMessage {

    public static final int CONNECT     = 1;
    public static final int CONNACK     = 2;
    public static final int PUBLISH     = 3;
    public static final int PUBACK      = 4;
    public static final int PUBREC      = 5;
    public static final int PUBREL      = 6;
    public static final int PUBCOMP     = 7;
    public static final int SUBSCRIBE   = 8;
    public static final int SUBACK      = 9;
    public static final int UNSUBSCRIBE = 10;
    public static final int UNSUBACK    = 11;
    public static final int PINGREQ     = 12;
    public static final int PINGRESP    = 13;
    public static final int DISCONNECT  = 14;

    private final int msgType;

    protected MqttMessage(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Encodes the whole frame: fixed header, remaining length and body.
     */
    public abstract byte[] toBytes();

    /**
     * Decodes one whole frame (fixed header, remaining length and body) received from the broker.
     * @return the message, or null for a type a broker does not send
     * @throws IllegalArgumentException if the frame is malformed
     */
    public static MqttMessage decode(byte[] frame) {
        if (frame == null || frame.length < 2)
            throw new IllegalArgumentException("MQTT frame too short");
        switch ((frame[0] >> 4) & 0x0F) {
            case CONNACK:  return new MqttConnack(frame);
            case PUBLISH:  return new MqttPublish(frame);
            case PUBACK:   return new MqttPuback(frame);
            case PUBREC:   return new MqttPubRec(frame);
            case PUBREL:   return new MqttPubRel(frame);
            case PUBCOMP:  return new MqttPubComp(frame);
            case SUBACK:   return new MqttSuback(frame);
            case UNSUBACK: return new MqttUnsuback(frame);
            case PINGRESP: return new MqttPingResp(frame);
            default:       return null;
        }
    }

    /**
     * Builds a frame from the first header byte (type and flags) and the body, inserting the
     * variable-length remaining length.
     */
    protected static byte[] frame(int header, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 5);
        out.write(header);
        int length = body.length;
        do {
            int digit = length % 128;
            length /= 128;
            out.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Checks that the frame has the given type, that its remaining length matches the frame size
     * and is at least minLength, and returns the offset of the body.
     */
    protected static int bodyOffset(byte[] frame, int type, int minLength) {
        if (frame == null || frame.length < 2 || ((frame[0] >> 4) & 0x0F) != type)
            throw new IllegalArgumentException("Not an MQTT frame of type " + type);
        int length = 0;
        int shift = 0;
        int i = 1;
        int digit;
        do {
            if (i > 4 || i >= frame.length)
                throw new IllegalArgumentException("Malformed MQTT remaining length");
            digit = frame[i++] & 0xFF;
            length |= (digit & 0x7F) << shift;
            shift += 7;
        } while ((digit & 0x80) != 0);
        if (length != frame.length - i || length < minLength)
            throw new IllegalArgumentException("MQTT remaining length " + length
                    + " does not fit the frame of type " + type);
        return i;
    }

    protected static int readUint16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    protected static void writeUint16(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Writes binary data with its uint16 big-endian length; null is written as empty.
     */
    protected static void writeBinary(ByteArrayOutputStream out, byte[] data) {
        if (data == null) data = new byte[0];
        if (data.length > 0xFFFF)
            throw new IllegalArgumentException("MQTT field longer than 65535 bytes");
        writeUint16(out, data.length);
        out.write(data, 0, data.length);
    }

    /**
     * Writes a UTF-8 string with its uint16 big-endian length; null is written as empty.
     */
    protected static void writeString(ByteArrayOutputStream out, String s) {
        writeBinary(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }
}
