/*
 * Drains replies from the session's connected datagram channel and turns each one into a packet
 * addressed back to the client. Each read fills the worker's shared byte buffer. The factory then
 * wraps those bytes with the IP and UDP headers the session last stored from the client, so each
 * reply mirrors the client's latest request. The resulting packet is handed to the socket data
 * sink for delivery.
 */
package com.valrelor.arotcpcollector.session.udp;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.udp.UDPHeader;
import com.galvotec.att.arocollector.udp.UDPPacketFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;

public class UdpDataReaderWorker extends SocketDataWorker<UdpSession> {

    private static final String TAG = "BRO:UdpDataReaderWorker";

    private final UDPPacketFactory udpPacketFactory;

    public UdpDataReaderWorker(UdpSession udpSession) {
        super(udpSession);

        udpPacketFactory = UDPPacketFactory.getInstance();
    }

    @Override
    protected void processSocketData() throws IOException, NotYetConnectedException {

        DatagramChannel channel = mSession.getChannel();
        // The factory builds every response from these stored headers of the most recent client
        // packet.
        IPHeader ipHeader = mSession.getLastIPheader();
        UDPHeader udpHeader = mSession.getLastHeader();

        int bytesReceived;

        // Loop to read all available data:
        do {
            ((Buffer) byteBuffer).clear();
            // A read returning zero or -1 ends the loop, so one call consumes every datagram ready
            // at that moment.
            bytesReceived = channel.read(byteBuffer);
            if (bytesReceived > 0) {
                ((Buffer) byteBuffer).limit(bytesReceived);
                ((Buffer) byteBuffer).flip();
                final Packet packet = udpPacketFactory.createResponsePacket(ipHeader, udpHeader,
                        byteBuffer.array(), bytesReceived);
                mSocketData.sendDataRecieved(packet);
                if (DebugHelper.DEBUG) {
                    Log.d(TAG, mSession.getSessionName() + " Added packet for sending to client");
                }
            }
        } while (bytesReceived > 0);
    }
}
