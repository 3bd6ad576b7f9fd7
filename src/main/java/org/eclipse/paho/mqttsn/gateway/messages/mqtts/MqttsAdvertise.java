package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * ADVERTISE, sent by the gateway: GwId, then Duration as a big-endian uint16 in seconds. This
 * gateway's id is a string, so the GwId field holds its UTF-8 bytes rather than one octet; the
 * receiver finds its end from the message length (the Duration is always the last two bytes).
 */
public class MqttsAdvertise extends MqttsMessage {

    private String gwId = "";
    private long duration;

    public MqttsAdvertise() {
        super(ADVERTISE);
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    /**
     * @param duration seconds until the next ADVERTISE; values past 65535 are sent as 65535
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public byte[] toBytes() {
        byte[] id = (gwId == null) ? new byte[0] : gwId.getBytes(StandardCharsets.UTF_8);
        int seconds = (int) Math.max(0, Math.min(duration, 0xFFFF));
        byte[] body = new byte[id.length + 2];
        System.arraycopy(id, 0, body, 0, id.length);
        body[id.length] = (byte) (seconds >> 8);
        body[id.length + 1] = (byte) seconds;
        return frame(body);
    }
}
