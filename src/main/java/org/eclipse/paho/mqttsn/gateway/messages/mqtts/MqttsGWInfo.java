package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import android.content.Context;

/**
 * GWINFO, sent by the gateway in answer to SEARCHGW: the GwId octet, then GwAdd, which here is the
 * gateway's Bluetooth mesh address as a big-endian uint16. No caller sets a gateway id on this
 * message, so the GwId octet is 0.
 */
public class MqttsGWInfo extends MqttsMessage {

    private int gwAddress;

    /**
     * @param context the caller's application context; the message needs nothing from it
     */
    public MqttsGWInfo(Context context) {
        super(GWINFO);
    }

    /**
     * @param gwAddress the gateway's mesh address (0x0000..0xFFFF)
     */
    public void setGwAddress(int gwAddress) {
        this.gwAddress = gwAddress;
    }

    @Override
    public byte[] toBytes() {
        return frame(new byte[] {0, (byte) (gwAddress >> 8), (byte) gwAddress});
    }
}
