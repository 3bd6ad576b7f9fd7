package com.solderia.att.arocollector.ip.v6;

import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * IPv6 packets without extension headers; a packet with one names it as its protocol, which no
 * session supports.
 */
public class IPv6Handler extends IPHandler {
    private static final int HEADER_LENGTH = 40;
    private static final byte TCP = 6;

    @Override
    public byte getIpVersion() {
        return 6;
    }

    @Override
    public IPHeader createHeaderIfNeeded(byte ipVersion, byte[] data, int length) throws PacketHeaderException {
        if (length < HEADER_LENGTH) {
            throw new PacketHeaderException("Minimum IPv6 header is 40 bytes: " + length);
        }
        if (packetUtil.getIpVersion(data) != 6) {
            throw new PacketHeaderException("Not an IPv6 packet, version: " + packetUtil.getIpVersion(data));
        }
        final int payloadLength = packetUtil.getNetworkInt(data, length, 4, 2);
        if (HEADER_LENGTH + payloadLength > length) {
            throw new PacketHeaderException("Truncated IPv6 packet: payload " + payloadLength + ", received " + length);
        }
        final int firstWord = packetUtil.getNetworkInt(data, length, 0, 4);
        return new IPv6Header(this, (firstWord >> 20) & 0xFF, firstWord & 0xFFFFF, payloadLength, data[6],
                data[7] & 0xFF, getSourceIp(ipVersion, data, length), getDestinationIp(ipVersion, data, length));
    }

    @Override
    public InetAddress getSourceIp(byte ipVersion, byte[] data, int length) {
        return toInetAddress(data, 8, 16);
    }

    @Override
    public InetAddress getDestinationIp(byte ipVersion, byte[] data, int length) {
        return toInetAddress(data, 24, 16);
    }

    @Override
    public byte getProtocol(byte ipVersion, byte[] data, IPHeader ipHeader) {
        return data[6];
    }

    /**
     * The fixed IPv6 header has no identification; it lives in a fragment header, which responses do
     * not carry.
     */
    @Override
    public void setIdenficationOrFragmentId(IPHeader ipHeader, int id) {
    }

    @Override
    public IPHeader copyIPHeader(IPHeader ipHeader, ThreadCache.ThreadSession threadSession) {
        IPv6Header h = (IPv6Header) ipHeader;
        return new IPv6Header(this, h.trafficClass, h.flowLabel, h.payloadLength, h.getProtocol(), h.hopLimit,
                h.getSourceIP(), h.getDestinationIP());
    }

    /**
     * IPv6 routers never fragment, so there is no flag to set.
     */
    @Override
    public void setMayFragment(IPHeader ipHeader, boolean mayFragment) {
    }

    @Override
    public void setTotalLength(IPHeader ipHeader, int totalLength) {
        ((IPv6Header) ipHeader).payloadLength = totalLength - HEADER_LENGTH;
    }

    @Override
    public void createIPHeaderData(IPHeader ipHeader, byte[] buffer, int length) {
        IPv6Header h = (IPv6Header) ipHeader;
        packetUtil.writeIntToBytes(6 << 28 | h.trafficClass << 20 | h.flowLabel, buffer, 0, length);
        packetUtil.writeIntAsShortToBytes(h.payloadLength, buffer, length, 4);
        buffer[6] = h.getProtocol();
        buffer[7] = (byte) h.hopLimit;
        System.arraycopy(h.getSourceIP().getAddress(), 0, buffer, 8, 16);
        System.arraycopy(h.getDestinationIP().getAddress(), 0, buffer, 24, 16);
    }

    @Override
    public int getStaticHeaderSize() {
        return 40;
    }

    @Override
    public void put(ByteBuffer buffer, int tcpTotalLength) {
        buffer.putInt(tcpTotalLength);
        buffer.put(new byte[3]);
        buffer.put(TCP);
    }
}
