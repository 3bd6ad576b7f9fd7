/*
 * Terminal CLOSED state, a single instance that other states move sessions into. Entering it
 * closes the session. It overrides the full packet handler, so none of the base ACK, data or RST
 * processing runs for later packets. Closing the connection again does nothing.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.tcp.TcpSession;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.tcp.TCPHeader;

public class TcpStateClosed extends TcpState {

    private final String TAG = "BRO:TcpStateClosed";

    private static final TcpStateClosed instance = new TcpStateClosed();

    public static TcpStateClosed getInstance() {
        return instance;
    }

	public TcpStateClosed() {
		// No separate closed state is given, since this is the closed state.
		super("CLOSED",  null);
	}

    @Override
    public void onHandlePacket(TcpSession session, byte[] packetHeader, int packetDataSize, IPHeader ipHeader, TCPHeader tcpHeader) {
        // Returns whether or not the flag is set, so every packet is ignored.
        if(session.alreadyLogged) return;
    }

    @Override
    public void onStateTimeoutResetConnection(TcpSession session) {
        // Resets the connection when this state times out.
        resetConnection(session, TAG);
    }


    @Override
    protected void enterState(TcpSession session) {
        if (DebugHelper.DEBUG) {
            Log.d(TAG, getId(session) + " enterState()");
        }
        session.close(TAG);
        // We just closed connection.
    }

    @Override
    public void closeConnection(TcpSession session) {
    }

	@Override
	public String getId(TcpSession session) {
		return session.getTcpClosedId();
	}

	@Override
	public int getIndex() {
		// Slot 9 in the session's per-state arrays such as mEnterStateTime.
		return 9;
	}
}
