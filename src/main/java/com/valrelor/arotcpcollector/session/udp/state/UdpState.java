/*
 * Shared base for the UDP session states. It holds the payload copy and the reset and timeout
 * handling that the three concrete states inherit. Subclasses supply the state name, the timeout,
 * the index and the packet handling.
 */
package com.valrelor.arotcpcollector.session.udp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.session.SessionState;
import com.valrelor.arotcpcollector.session.udp.UdpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.udp.UDPHeader;

import nielsen.metersdk.localvpn.util.ByteArrayCache;
import nielsen.metersdk.localvpn.util.CommonStrings;
import nielsen.metersdk.localvpn.util.ConcurrentByteArrayCache;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class UdpState extends SessionState<UdpSession, UDPHeader>{

    private static final String TAG = "BRO:UdpState";

    protected final UdpStateStrings udpStateStrings
            = UdpStateStrings.getInstance();

    public UdpState(String state) {
        super(state, null);
    }

    public UdpState(String state, UdpStateClosed udpStateClosed) {
        super(state, udpStateClosed);
    }


    public int addClientUDPData(UdpSession udpSession, IPHeader ipHeader, UDPHeader udpHeader,
                                byte[] suffixBuffer, int suffixLength) {

        // The UDP header is a fixed 8 bytes, so the payload starts after the IP header plus 8, and
        // the UDP length field counts those 8 header bytes too.
        final int offset = ipHeader.getIPHeaderLength() + 8;
        int len = udpHeader.getLength() - 8;
        if (len < 1) {
            return 0;
        }

        // Clamps the length to what the buffer holds: a 20-byte IP header and UDP length 108 give
        // 100 bytes at offset 28, but a suffixLength of 120 leaves only 92.
        if (suffixLength - offset < len) {
            len = suffixLength - offset;
        }

        ByteArrayCache byteBufferPool = ConcurrentByteArrayCache.getInstance();
        byte[] stuffer = byteBufferPool.get(len, udpStateStrings.ADD_CLIENT_UDP_DATA);
        System.arraycopy(suffixBuffer, offset, stuffer, 0, len);

        // The pooled array may be longer than len, so len is passed along with it to the session.
        udpSession.setSendingData("ARO:UdpDataReaderWorker", stuffer, len);
        return len;
    }

    @Override
    public void resetConnection(UdpSession session, String errorMessage) {
        // The log line is skipped when the session's state history already marks it ready to
        // close; the close happens either way.
        if (!session.isStateHistoryReadyToClose()) {
            ThreadCache.ThreadSession threadSession = threadCache.getThreadSession();
            StringBuilder sb = threadSession.stringBuilder;
            sb.delete(0, sb.length());

            Log.d(TAG,
                    sb.append(sessionStateStrings.RESET_CONNECTION)
                            .append(getId(session))
                            .append(CommonStrings.getInstance().ERROR_MESSAGE).append(errorMessage)
                            .toString());
        }
        closeConnection(session);
    }

    @Override
    protected void onStateTimeout(UdpSession session) {
        // Times out only when timeouts are enabled and the time recorded on entering this state,
        // in slot getIndex(), plus the timeout has passed; for listen that is 60 000 ms after
        // entry.
        if (isStateTimeoutEnabled() && (session.mEnterStateTime[getIndex()] + getStateTimeout()) < System.currentTimeMillis()) {
            super.onStateTimeout(session);
            closeConnection(session);
        }
    }

}
