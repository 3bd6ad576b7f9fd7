/*
 * Sends the session's pending client payload out through its datagram channel. The payload is
 * copied into the worker's shared byte buffer in chunks no larger than the buffer's capacity. Each
 * chunk is written until the buffer is drained, and only then is the next chunk copied in.
 */
package com.valrelor.arotcpcollector.session.udp;

import com.valrelor.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.PacketBase;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;

public class UdpDataWriterWorker extends SocketDataWorker<UdpSession> {
    private static final String TAG = "BRO:UdpDataWriterWorker";

    public UdpDataWriterWorker(UdpSession udpSession) {
        super(udpSession);
    }

    @Override
    protected void processSocketData() throws IOException, NotYetConnectedException {
        if (!mSession.hasDataToSend()) {
            return;
        }

        DatagramChannel channel = mSession.getChannel();

        PacketBase sendingData = mSession.getSendingData();

        int bytesToWrite;

        int bytesWritten;

        final byte[] buf = sendingData.getBuffer();

        // totalBytesToWrite stays fixed, so the source offset can be derived from how much
        // remains.
        final int totalBytesToWrite = bytesToWrite = sendingData.length;

        final int capacity = byteBuffer.capacity();


        // Loop until all data written:
        while (bytesToWrite > 0) {
            ((Buffer) byteBuffer).clear();
            final int bytesInBuffer = bytesToWrite > capacity ? capacity : bytesToWrite;
            // The offset is the number of bytes already sent: with 2500 bytes and capacity 1024,
            // the chunks of 1024, 1024 and 452 start at 0, 1024 and 2048.
            byteBuffer.put(buf, totalBytesToWrite - bytesToWrite, bytesInBuffer);
            ((Buffer) byteBuffer).flip();

            while (byteBuffer.hasRemaining()) {
                bytesWritten = channel.write(byteBuffer);
                // Update progress and prevent infinite loop:
                bytesToWrite -= bytesWritten;
            }
        }
    }
}
