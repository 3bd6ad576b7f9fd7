package com.galvotec.att.arocollector.tcp;

import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.ConcurrentPacketCacheFactory;
import com.solderia.att.arocollector.PacketCache;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.tcp.TCPHeaderCache;
import com.solderia.att.arocollector.tcp.TCPHeaderCacheFactory;

import java.security.SecureRandom;

import nielsen.metersdk.localvpn.util.ByteArrayCache;
import nielsen.metersdk.localvpn.util.ConcurrentByteArrayCache;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Parses the TCP headers of the VPN client's packets and builds the engine's answers to it. An answer
 * goes back the way its reference packet came: addresses and ports swapped.
 */
public class TCPPacketFactory {
    private static final TCPPacketFactory instance = new TCPPacketFactory();

    public static TCPPacketFactory getInstance() {
        return instance;
    }

    private static final String TAG = "ARO:TCPPacketFactory";
    private static final int MIN_HEADER_LENGTH = 20;
    /**
     * The receive window the engine advertises; it buffers whatever the client sends.
     */
    private static final int WINDOW = 0xFFFF;

    private static final int OPTION_END = 0;
    private static final int OPTION_NOP = 1;
    private static final int OPTION_MSS = 2;
    private static final int OPTION_WINDOW_SCALE = 3;
    private static final int OPTION_TIMESTAMP = 8;

    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final TCPHeaderCache tcpHeaderCache = TCPHeaderCacheFactory.getInstance().CACHE;
    private final PacketCache packetCache = ConcurrentPacketCacheFactory.getInstance().CACHE;
    private final ByteArrayCache byteArrayCache = ConcurrentByteArrayCache.getInstance();
    private final SecureRandom random = new SecureRandom();

    private TCPPacketFactory() {
    }

    /**
     * Reads the TCP header that starts at ipHeaderLength in the first totalLength bytes of data.
     */
    public TCPHeader createTCPHeader(byte[] data, int totalLength, int ipHeaderLength) throws PacketHeaderException {
        final int pos = ipHeaderLength;
        if (totalLength - pos < MIN_HEADER_LENGTH) {
            throw new PacketHeaderException("Minimum TCP header is 20 bytes: " + (totalLength - pos));
        }
        final int tcpHeaderLength = ((data[pos + 12] >> 4) & 0x0F) * 4;
        if (tcpHeaderLength < MIN_HEADER_LENGTH || pos + tcpHeaderLength > totalLength) {
            throw new PacketHeaderException("Bad TCP header length: " + tcpHeaderLength);
        }

        int maxSegmentSize = 0;
        int windowScale = 0;
        int timeStampSender = 0;
        int timeStampReplyTo = 0;
        boolean timeStampPresent = false;
        final int end = pos + tcpHeaderLength;
        for (int i = pos + MIN_HEADER_LENGTH; i < end; ) {
            final int kind = data[i] & 0xFF;
            if (kind == OPTION_END) {
                break;
            }
            if (kind == OPTION_NOP) {
                i++;
                continue;
            }
            if (i + 1 >= end || (data[i + 1] & 0xFF) < 2 || i + (data[i + 1] & 0xFF) > end) {
                throw new PacketHeaderException("Bad TCP option: " + kind);
            }
            final int size = data[i + 1] & 0xFF;
            if (kind == OPTION_MSS && size == 4) {
                maxSegmentSize = packetUtil.getNetworkInt(data, end, i + 2, 2);
            } else if (kind == OPTION_WINDOW_SCALE && size == 3) {
                windowScale = Math.min(data[i + 2] & 0xFF, 14);
            } else if (kind == OPTION_TIMESTAMP && size == 10) {
                timeStampPresent = true;
                timeStampSender = packetUtil.getNetworkInt(data, end, i + 2, 4);
                timeStampReplyTo = packetUtil.getNetworkInt(data, end, i + 6, 4);
            }
            i += size;
        }

        final TCPHeader header = tcpHeaderCache.get(
                packetUtil.getSourcePort(data, totalLength, pos),
                packetUtil.getDestinationPort(data, totalLength, pos),
                packetUtil.getNetworkUnsignedInt(data, totalLength, pos + 4, 4),
                packetUtil.getNetworkInt(data, totalLength, pos + 8, 4),
                (data[pos + 13] & TCPHeader.SYN) != 0,
                totalLength - end, tcpHeaderLength, windowScale, maxSegmentSize,
                data, end, 0, byteArrayCache);
        header.setFlagsWindowAndTimeStamps(data[pos + 13] & 0x3F,
                packetUtil.getNetworkInt(data, totalLength, pos + 14, 2),
                timeStampPresent, timeStampSender, timeStampReplyTo);
        final byte[] options = new byte[tcpHeaderLength - MIN_HEADER_LENGTH];
        System.arraycopy(data, pos + MIN_HEADER_LENGTH, options, 0, options.length);
        header.setOptions(options, options.length);
        return header;
    }

    /**
     * Answers the client's SYN with a random initial sequence number. The answer repeats the client's
     * window, maximum segment size and window scale, so the session learns them from it, and takes up
     * timestamps if the client offered them.
     */
    public Packet createSynAckPacketData(IPHeader ipHeader, TCPHeader tcpHeader) {
        final long sequenceNumber = random.nextInt(Integer.MAX_VALUE);
        return createPacket(ipHeader, tcpHeader, TCPHeader.SYN | TCPHeader.ACK, sequenceNumber,
                tcpHeader.getSequenceNumber() + 1, tcpHeader.getWindowSize(), true,
                getTime(), tcpHeader.getTimeStampSender(), null, 0);
    }

    public Packet createResponseAckData(IPHeader ipHeader, TCPHeader tcpHeader, long ackNumber, long seqNumber) {
        return createPacket(ipHeader, tcpHeader, TCPHeader.ACK, seqNumber, ackNumber, WINDOW, false,
                getTime(), tcpHeader.getTimeStampSender(), null, 0);
    }

    public Packet createFinData(IPHeader ipHeader, TCPHeader tcpHeader, long ackNumber, long seqNumber,
                                int timeStampSender, int timeStampReplyTo) {
        return createPacket(ipHeader, tcpHeader, TCPHeader.FIN | TCPHeader.ACK, seqNumber, ackNumber, WINDOW, false,
                timeStampSender, timeStampReplyTo, null, 0);
    }

    /**
     * Resets the connection of the client's segment (RFC 9293 3.10.7): the reset takes the
     * segment's acknowledgement number as its sequence, and acknowledges the segment's dataLength
     * bytes and its SYN or FIN.
     */
    public Packet createRstData(IPHeader ipHeader, TCPHeader tcpHeader, int dataLength) {
        long ackNumber = tcpHeader.getSequenceNumber() + dataLength;
        if (tcpHeader.isSYN() || tcpHeader.isFIN()) {
            ++ackNumber;
        }
        final long sequenceNumber = tcpHeader.isACK() ? tcpHeader.getAckNumber() : 0;
        return createPacket(ipHeader, tcpHeader, TCPHeader.RST | TCPHeader.ACK, sequenceNumber, ackNumber, 0,
                false, 0, 0, null, 0);
    }

    /**
     * A segment of the server's data for the client; the last one of a read is pushed.
     */
    public Packet createResponsePacketData(IPHeader ipHeader, TCPHeader tcpHeader, byte[] data, int length,
                                           boolean isLast, long ackNumber, long seqNumber,
                                           int timeStampSender, int timeStampReplyTo) {
        final int flags = isLast ? TCPHeader.ACK | TCPHeader.PSH : TCPHeader.ACK;
        return createPacket(ipHeader, tcpHeader, flags, seqNumber, ackNumber, WINDOW, false,
                timeStampSender, timeStampReplyTo, data, length);
    }

    /**
     * The timestamp clock (RFC 7323): milliseconds, wrapping at 32 bits.
     */
    public int getTime() {
        return (int) System.currentTimeMillis();
    }

    private Packet createPacket(IPHeader ipHeader, TCPHeader reference, int flags, long sequenceNumber,
                                long ackNumber, int window, boolean isSynAck, int timeStampSender,
                                int timeStampReplyTo, byte[] payload, int payloadLength) {
        // Options: on a SYN-ACK, the client's maximum segment size and window scale; timestamps when
        // the client uses them (never on a reset).
        final boolean withMss = isSynAck && reference.getMaxSegmentSize() > 0;
        final boolean withWindowScale = isSynAck && reference.getWindowScale() > 0;
        final boolean withTimeStamp = reference.timeStampPresent && (flags & TCPHeader.RST) == 0;
        final int optionLength = (withMss ? 4 : 0) + (withWindowScale ? 4 : 0) + (withTimeStamp ? 12 : 0);
        final int tcpHeaderLength = MIN_HEADER_LENGTH + optionLength;

        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final IPHeader responseHeader = ipHeader.handler.copyIPHeader(ipHeader, threadSession);
        responseHeader.handler.setMayFragment(responseHeader, false);
        responseHeader.setSourceIP(ipHeader.getDestinationIP());
        responseHeader.setDestinationIP(ipHeader.getSourceIP());
        responseHeader.handler.setIdenficationOrFragmentId(responseHeader, packetUtil.getPacketId());
        final int ipHeaderLength = responseHeader.getIPHeaderLength();
        final int tcpLength = tcpHeaderLength + payloadLength;
        final int totalLength = ipHeaderLength + tcpLength;
        responseHeader.handler.setTotalLength(responseHeader, totalLength);

        final byte[] buffer = byteArrayCache.get(totalLength, TAG);
        responseHeader.handler.createIPHeaderData(responseHeader, buffer, ipHeaderLength);

        int pos = ipHeaderLength;
        packetUtil.writeIntAsShortToBytes(reference.getDestinationPort(), buffer, totalLength, pos);
        packetUtil.writeIntAsShortToBytes(reference.getSourcePort(), buffer, totalLength, pos + 2);
        packetUtil.writeLongAsIntToBytes(sequenceNumber, buffer, totalLength, pos + 4);
        packetUtil.writeLongAsIntToBytes(ackNumber, buffer, totalLength, pos + 8);
        buffer[pos + 12] = (byte) ((tcpHeaderLength / 4) << 4);
        buffer[pos + 13] = (byte) flags;
        packetUtil.writeIntAsShortToBytes(window, buffer, totalLength, pos + 14);
        buffer[pos + 16] = 0;
        buffer[pos + 17] = 0;
        buffer[pos + 18] = 0;
        buffer[pos + 19] = 0;
        pos += MIN_HEADER_LENGTH;
        if (withMss) {
            buffer[pos++] = OPTION_MSS;
            buffer[pos++] = 4;
            packetUtil.writeIntAsShortToBytes(reference.getMaxSegmentSize(), buffer, totalLength, pos);
            pos += 2;
        }
        if (withWindowScale) {
            buffer[pos++] = OPTION_NOP;
            buffer[pos++] = OPTION_WINDOW_SCALE;
            buffer[pos++] = 3;
            buffer[pos++] = (byte) reference.getWindowScale();
        }
        if (withTimeStamp) {
            buffer[pos++] = OPTION_NOP;
            buffer[pos++] = OPTION_NOP;
            buffer[pos++] = OPTION_TIMESTAMP;
            buffer[pos++] = 10;
            packetUtil.writeIntToBytes(timeStampSender, buffer, pos, totalLength);
            packetUtil.writeIntToBytes(timeStampReplyTo, buffer, pos + 4, totalLength);
            pos += 8;
        }
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, buffer, pos, payloadLength);
        }

        final int checksum = packetUtil.calculateUpperLayerHeaderChecksum(responseHeader, buffer, ipHeaderLength,
                tcpLength, responseHeader.getDestinationIP().getAddress(), responseHeader.getSourceIP().getAddress());
        packetUtil.writeIntAsShortToBytes(checksum, buffer, totalLength, ipHeaderLength + 16);
        responseHeader.handler.releaseIPHeader(responseHeader, threadSession);

        final Packet packet = packetCache.get(null);
        packet.setBuffer(buffer, totalLength, TAG, byteArrayCache);
        if (isSynAck) {
            // Only the SYN-ACK's header is read: TcpStateListen sets up the session from it.
            final TCPHeader header = tcpHeaderCache.get(reference.getDestinationPort(), reference.getSourcePort(),
                    sequenceNumber, (int) ackNumber, isSynAck, payloadLength, tcpHeaderLength,
                    withWindowScale ? reference.getWindowScale() : 0, withMss ? reference.getMaxSegmentSize() : 0,
                    payload, 0, 0, byteArrayCache);
            header.setFlagsWindowAndTimeStamps(flags, window, withTimeStamp, withTimeStamp ? timeStampSender : 0,
                    withTimeStamp ? timeStampReplyTo : 0);
            packet.setTCPHeader(header);
        }
        return packet;
    }
}
