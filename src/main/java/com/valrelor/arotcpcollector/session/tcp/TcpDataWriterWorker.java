/*
 * Copies the session's pending outbound bytes onto the real socket channel, passing them through
 * the shared byteBuffer in slices no larger than its capacity.
 */
package com.valrelor.arotcpcollector.session.tcp;

import com.valrelor.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.PacketBase;

import java.io.IOException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

/**
 * <p/>
 * Writes or sends data from the vpnClient to the requester site. It will
 * continue to try and write until all the data is send.
 */
public class TcpDataWriterWorker extends SocketDataWorker<TcpSession> {

    private static final String TAG = "BRO:"
            + TcpDataWriterWorker.class.getSimpleName();

    public TcpDataWriterWorker(TcpSession parent) {
        super(parent);
    }

    @Override
    protected void processSocketData() throws IOException, NotYetConnectedException {
        SocketChannel channel = this.mSession.getChannel();
        PacketBase dataPacket = this.mSession.getSendingData();
        byte[] dataBuffer = dataPacket.getBuffer();

        int dataSize = dataPacket.length;
        int remaining = dataSize;
        int bufferSize = byteBuffer.capacity();

        // The source offset dataSize - remaining moves forward as bytes are written; e.g. 3000
        // bytes through a 1024-byte buffer go out as slices of 1024, 1024 and 952.
        while (remaining > 0) {
            int sendLength = Math.min(bufferSize, remaining);
            byteBuffer.clear();
            byteBuffer.put(dataBuffer, dataSize - remaining, sendLength);
            byteBuffer.flip();

            // A write may take only part of a slice, so it repeats until the buffer drains, and
            // remaining drops by each write's count, not by sendLength.
            while (byteBuffer.hasRemaining()) {
                remaining -= channel.write(byteBuffer);
            }
        }
    }
}
