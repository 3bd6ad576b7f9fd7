/*
 * State of a UDP flow whose channel is connected. The payload of each client packet is copied onto
 * the session and flagged as ready for sending. The state times out after one hour.
 */
package com.valrelor.arotcpcollector.session.udp.state;

import com.valrelor.arotcpcollector.session.udp.UdpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.udp.UDPHeader;

public class UdpStateEstablished extends UdpState {

    private final String TAG = "BRO:UdpStateEstablished";

    private static final UdpStateEstablished instance
            = new UdpStateEstablished(UdpStateClosed.getInstance());

    public static UdpStateEstablished getInstance() {
        return instance;
    }

    public UdpStateEstablished(UdpStateClosed udpStateClosed) {
        super("ESTABLISHED", udpStateClosed);
    }

    @Override
    public void onHandlePacket(UdpSession session, byte[] buffer, int offset, IPHeader ipHeader, UDPHeader udpHeader) {
        addClientUDPData(session, ipHeader, udpHeader, buffer, offset);
        // Set after the copy, so the payload is already stored when the session is marked ready.
        session.setDataForSendingReady(true);
    }

    @Override
    public String getId(UdpSession session) {
        return session.getUdpEstablishedId();
    }

    /**
     * 60 × 60 × 1000 = 3 600 000 ms, one hour.
     */
    private final long STATE_TIMEOUT = 60 * 60 * 1000L;

    @Override
    protected long getStateTimeout() {
        return STATE_TIMEOUT;
    }

    @Override
    public int getIndex() {
        // Slot 11 in the session's per-state entry-time array.
        return 11;
    }

}
