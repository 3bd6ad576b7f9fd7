package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * Base of the MQTT-SN 1.2 messages. On the wire each one is a length field, the message type
 * octet, then the body. The length counts the whole message, length field included: one octet
 * for messages up to 255 bytes, otherwise 0x01 followed by the length as a big-endian uint16.
 */
public abstract class MqttsMessage {

    public static final int ADVERTISE       = 0x00;
    public static final int SEARCHGW        = 0x01;
    public static final int GWINFO          = 0x02;
    public static final int CONNECT         = 0x04;
    public static final int CONNACK         = 0x05;
    public static final int WILLTOPICREQ    = 0x06;
    public static final int WILLTOPIC       = 0x07;
    public static final int WILLMSGREQ      = 0x08;
    public static final int WILLMSG         = 0x09;
    public static final int REGISTER        = 0x0A;
    public static final int REGACK          = 0x0B;
    public static final int PUBLISH         = 0x0C;
    public static final int PUBACK          = 0x0D;
    public static final int PUBCOMP         = 0x0E;
    public static final int PUBREC          = 0x0F;
    public static final int PUBREL          = 0x10;
    public static final int SUBSCRIBE       = 0x12;
    public static final int SUBACK          = 0x13;
    public static final int UNSUBSCRIBE     = 0x14;
    public static final int UNSUBACK        = 0x15;
    public static final int PINGREQ         = 0x16;
    public static final int PINGRESP        = 0x17;
    public static final int DISCONNECT      = 0x18;
    public static final int WILLTOPICUPD    = 0x1A;
    public static final int WILLTOPICRESP   = 0x1B;
    public static final int WILLMSGUPD      = 0x1C;
    public static final int WILLMSGRESP     = 0x1D;

    private final int msgType;

    protected MqttsMessage(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * The whole message as sent on the wire, length field first.
     */
    public abstract byte[] toBytes();

    /**
     * Puts the length field and this message's type in front of the body.
     * @throws IllegalArgumentException if the message would be longer than 65535 bytes
     */
    protected byte[] frame(byte[] body) {
        int headerLen = (body.length + 2 <= 0xFF) ? 2 : 4;
        int total = headerLen + body.length;
        if (total > 0xFFFF) {
            throw new IllegalArgumentException("MQTT-SN message too long: " + total + " bytes");
        }
        byte[] msg = new byte[total];
        if (headerLen == 2) {
            msg[0] = (byte) total;
        } else {
            msg[0] = 0x01;
            msg[1] = (byte) (total >> 8);
            msg[2] = (byte) total;
        }
        msg[headerLen - 1] = (byte) msgType;
        System.arraycopy(body, 0, msg, headerLen, body.length);
        return msg;
    }

    /**
     * Checks the length field and the type of a received message and returns a copy of its body.
     * Bytes past the length the message gives are ignored.
     * @throws IllegalArgumentException if the data is shorter than its length field says, or is
     *         not a message of the given type
     */
    protected static byte[] body(byte[] data, int msgType) {
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("MQTT-SN message too short");
        }
        int headerLen;
        int total;
        if ((data[0] & 0xFF) == 0x01) {
            if (data.length < 4) {
                throw new IllegalArgumentException("MQTT-SN message too short");
            }
            headerLen = 4;
            total = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        } else {
            headerLen = 2;
            total = data[0] & 0xFF;
        }
        if (total < headerLen || total > data.length) {
            throw new IllegalArgumentException("MQTT-SN length field " + total + " does not fit "
                    + data.length + " bytes");
        }
        if ((data[headerLen - 1] & 0xFF) != msgType) {
            throw new IllegalArgumentException("MQTT-SN message type " + (data[headerLen - 1] & 0xFF)
                    + " is not " + msgType);
        }
        byte[] body = new byte[total - headerLen];
        System.arraycopy(data, headerLen, body, 0, body.length);
        return body;
    }
}
