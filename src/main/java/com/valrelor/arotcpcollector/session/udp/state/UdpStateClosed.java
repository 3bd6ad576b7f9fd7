/*
 * Terminal UDP state. Entering it closes the session, while later packets and further close
 * requests are ignored, so a closed session stays closed.
 */
package com.valrelor.arotcpcollector.session.udp.state;

import com.valrelor.arotcpcollector.session.udp.UdpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.udp.UDPHeader;

public class UdpStateClosed extends UdpState {

    private final String TAG = "BRO:UdpStateClosed";
    private final String ENTER_STATE_IGNORED = " enterState() ignored";

    private static final UdpStateClosed instance = new UdpStateClosed();

    public static UdpStateClosed getInstance() {
        return instance;
    }

    public UdpStateClosed() {
        // Built without a closed-state link, since this is the closed state itself.
        super("CLOSED");
    }

    @Override
    protected void enterState(UdpSession session) {
        session.close(TAG);
    }

    @Override
    public String getId(UdpSession session) {
        return session.getUdpClosedId();
    }

    @Override
    public void onHandlePacket(UdpSession session, byte[] buffer, int offset, IPHeader ipHeader, UDPHeader udpHeader) {
    }

    @Override
    public int getIndex() {
        // Slot 12 in the session's per-state entry-time array, after listen at 10 and established
        // at 11.
        return 12;
    }

    @Override
    public void closeConnection(UdpSession session) {
    }

}
