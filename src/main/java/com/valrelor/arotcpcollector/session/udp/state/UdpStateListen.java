/*
 * Initial UDP state that waits for the session's channel to connect. Packets that arrive before
 * the connection are dropped. Once the channel is connected, the next packet moves the session to
 * established and is then handled there, so that packet is not lost. A session that stays
 * unconnected times out after one minute.
 */
package com.valrelor.arotcpcollector.session.udp.state;

import com.valrelor.arotcpcollector.session.udp.UdpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.udp.UDPHeader;

public class UdpStateListen extends UdpState {

    private static final UdpStateListen instance = new UdpStateListen(UdpStateClosed.getInstance());

    public static UdpStateListen getInstance() {
        return instance;
    }

    public UdpStateListen(UdpStateClosed udpStateClosed) {
        super("LISTEN", udpStateClosed);
    }

    @Override
    public void onHandlePacket(UdpSession session, byte[] buffer, int offset, IPHeader ipHeader, UDPHeader udpHeader) {
        if (session.isConnected()) {
            UdpStateEstablished udpStateEstablished
                    = UdpStateEstablished.getInstance();

            moveToState(session, udpStateEstablished);
            // If session is now Established
            if (session.getState() == udpStateEstablished) {
                udpStateEstablished.onHandlePacket(session, buffer, offset, ipHeader, udpHeader);
            }
        }
    }

    @Override
    public String getId(UdpSession session) {
        return session.getUdpListenId();
    }

    public final long STATE_TIMEOUT = 60 * 1000L;

    @Override
    public long getStateTimeout() {
        return STATE_TIMEOUT;
    }

    @Override
    public int getIndex() {
        // Slot 10 in the session's per-state entry-time array.
        return 10;
    }

}
