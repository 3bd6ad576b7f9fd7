package com.valrelor.arotcpcollector.session.tcp;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.session.Session;
import com.valrelor.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.PacketBase;
import com.solderia.att.arocollector.ip.IPHeader;
import com.valrelor.arotcpcollector.session.tcp.state.TcpStateStrings;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.localvpn.util.ByteArrayCache;
import nielsen.metersdk.localvpn.util.ConcurrentByteArrayCache;
import nielsen.metersdk.localvpn.util.ExceptionUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * <p/>
 * Reads data from the session's socket channel. Any data read is stored in the
 * session's received data and then sent to the vpn client as TCP packets.
 */
public class TcpDataReaderWorker extends SocketDataWorker<TcpSession> {

    /**
     * All log tags in this worker share the "BRO:" prefix followed by the class name.
     */
    private static final String TAG = "BRO:"
            + TcpDataReaderWorker.class.getSimpleName();

    private final TCPPacketFactory tcpPacketFactory = TCPPacketFactory
            .getInstance();

    protected final TcpStateStrings tcpStateStrings = TcpStateStrings.getInstance();
    private final String SESSION_NOT_FOUND = "**** ==> Session not found: ";
    private final String NO_DATA_FROM_VPN_CLIENT = " no data for vpn client";
    private final String NUID_RESET = "reset connection for special case: "
            + tcpStateStrings.NUID;

    private final ThreadCache threadCache = ThreadCache.getInstance();

    public TcpDataReaderWorker(TcpSession parent) {
        super(parent);
    }

    @Override
    protected void processSocketData() throws IOException,
            NotYetConnectedException {
        SocketChannel channel = mSession.getChannel();

        // Reading stops as soon as the client's receive window is full, so unacked data never
        // grows past it. A read of 0 means nothing is available now, and -1 means end of stream;
        // both end the loop.
        while (!mSession.isClientWindowFull()) {
            byteBuffer.clear();
            int read = channel.read(byteBuffer);
            if (read > 0) {
                sendToRequester(byteBuffer, channel, read);
            } else if (read == -1) {
                // The peer has closed its side. The current TCP state decides how the session
                // closes.
                mSession.closeConnection();
            }

            if (read <= 0) {
                break;
            }
        }
    }

    private void sendToRequester(ByteBuffer buffer, SocketChannel channel,
                                 int size) {

        Session session = mSession;
        if (session == null) {
            // No destination matches the packet
            Log.e(TAG, SESSION_NOT_FOUND + channel.socket().getInetAddress().getHostAddress());
            return;
        }

        // A read that returns fewer than 65535 bytes counts as the last segment of the current
        // burst. The flag is carried into every packet built for the client.
        if (size < 65535) {
            mSession.setHasReceivedLastSegment(true);
        } else {
            mSession.setHasReceivedLastSegment(false);
        }

        // Copy the data out of the shared read buffer.
        buffer.limit(size);
        // After limit(size), flip() sets the limit to the position, which equals the bytes read,
        // and the position to 0. The copy below reads from array() at offset 0, so byteBuffer must
        // be array-backed.
        buffer.flip();
        // The array comes from the shared cache. It is handed to the session together with its
        // logical size, because a cached array may be longer than size.
        final byte[] data = ConcurrentByteArrayCache.getInstance().get(size, TAG);
        System.arraycopy(buffer.array(), 0, data, 0, size);
        mSession.addReceivedData(data, size);

        // All received data is drained into client packets before the next socket read, unless the
        // worker is interrupted. Each pass sends at most one segment.
        while (mSession.hasReceivedData() && !Thread.currentThread().isInterrupted()) {
            pushDataToClient();
        }
    }

    private void pushDataToClient() {
        if (!mSession.hasReceivedData()) {
            Log.d(TAG, mSession + NO_DATA_FROM_VPN_CLIENT);
            return;
        }

        int len;
        // how long our payload is allowed to be:
        // maximum segment size - 40 (IP Header) - 20 (TCP Header)
        int responseBufferCapacity = mSession.getMaxSegmentSize() - 60;
        if (responseBufferCapacity < 1) {
            responseBufferCapacity = 1024;
        }

        PacketBase receivedData = mSession.getData();
        byte[] rawData = receivedData.getBuffer();
        len = receivedData.length;
        ByteArrayCache arrayCache = ConcurrentByteArrayCache.getInstance();

        // Oversized data is cut to one segment's payload. len is capped so a single packet never
        // exceeds the capacity.
        if (len > responseBufferCapacity) {
            rawData = mSession.getReceivedData(receivedData, responseBufferCapacity);
            receivedData.setBuffer(rawData, responseBufferCapacity, TAG, arrayCache);
            len = responseBufferCapacity;
        }

        if (rawData != null && len > 0) {
            // currSeq is the sequence number of this segment's first byte. Example: sendNext 1000
            // and len 1400 give nextSeq 2400, which the next segment starts from.
            long currSeq = mSession.getSendNext();
            long nextSeq = mSession.getSendNext() + len;

            ThreadCache.ThreadSession threadSession = threadCache.getThreadSession();
            if (DebugHelper.DEBUG) {
                DebugHelper debugHelper = DebugHelper.getInstance();
                StringBuilder sb = threadSession.stringBuilder;
                sb.delete(0, sb.length());
                Log.d(TAG, sb.append(mSession).append(debugHelper.SENDING_VPN_CLIENT_BODY_LEN).append(len)
                        .append(debugHelper.CURRENT_SEQ).append(currSeq)
                        .append(debugHelper.NEXT_SEQ).append(nextSeq).toString());
            }

            // New data was sent, so the resend count starts over.
            mSession.setSendNext(nextSeq);
            mSession.setResendPacketCounter(0); // reset counter

            IPHeader lastIPheader = mSession.getLastIPheader();
            TCPHeader lastTCPheader = mSession.getLastHeader();
            Packet currentPacket = (Packet) tcpPacketFactory.createResponsePacketData(lastIPheader,
                    lastTCPheader, rawData, len, mSession.hasReceivedLastSegment(),
                    mSession.getRecSequence(), currSeq, mSession.getTimestampSender(), mSession.getTimestampReplyto());
            // rawData goes back to the cache here and must not be touched after this line.
            arrayCache.release(rawData, TAG);

            // This worker thread blocks, polling every 500 ms. An interrupt ends the wait, and the
            // packet is not sent.
            while (mSession.isClientWindowFull()) {
                // Client receive window not big enough to send more data
                // or client not acked last send data. Wait for receive before
                // sending more.

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    ExceptionUtil exceptionUtil = ExceptionUtil.getInstance();
                    Log.e(TAG, exceptionUtil.INTERRUPTED_EXCEPTION, ex);
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // Send the packet on to the device
            mSocketData.sendDataRecieved(currentPacket);

            // Sessions with a nuid are reset shortly after the data is sent
            if (mSession.hasNUID) {
                StringBuilder sb = threadSession.stringBuilder;
                sb.delete(0, sb.length());
                Log.w(TAG, sb.append(tcpStateStrings.ON_HANDLE_PACKET_)
                        .append(mSession.getSessionName()).append(NUID_RESET).toString());
                // A single-thread scheduler is made per send. By default, shutdown() still runs
                // tasks that are already scheduled, so the reset fires about 2 seconds later and
                // the thread then exits.
                ScheduledThreadPoolExecutor addRespScheduler = new ScheduledThreadPoolExecutor(
                        1);
                addRespScheduler.schedule(() -> {
                    mSession.resetConnection();
                }, 2, TimeUnit.SECONDS);
                addRespScheduler.shutdown();
            }

            if (DebugHelper.DEBUG) {
                Log.d(TAG, mSession.getSessionName() + " Added packet for sending to client");
            }

        }
    }
}
