package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * SEARCHGW, received from a client: one Radius octet, the hop count the reply should reach.
 */
public class MqttsSearchGW extends MqttsMessage {

    private int radius;

    /**
     * Decodes a received message, length field first.
     * @throws IllegalArgumentException if the bytes are not a whole SEARCHGW message
     */
    public MqttsSearchGW(byte[] data) {
        super(SEARCHGW);
        byte[] body = body(data, SEARCHGW);
        if (body.length < 1) {
            throw new IllegalArgumentException("SEARCHGW without a radius");
        }
        radius = body[0] & 0xFF;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public byte[] toBytes() {
        return frame(new byte[] {(byte) radius});
    }
}
