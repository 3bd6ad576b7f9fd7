package com.solderia.att.arocollector.ip.v4;

import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class IPv4Handler extends IPHandler {
    private static final int MIN_HEADER_LENGTH = 20;
    /**
     * The "don't fragment" bit of the 3-bit flags field.
     */
    private static final int DONT_FRAGMENT = 0x2;
    private static final byte TCP = 6;

    @Override
    public byte getIpVersion() {
        return 4;
    }

    @Override
    public IPHeader createHeaderIfNeeded(byte ipVersion, byte[] data, int length) throws PacketHeaderException {
        if (length < MIN_HEADER_LENGTH) {
            throw new PacketHeaderException("Minimum IPv4 header is 20 bytes: " + length);
        }
        if (packetUtil.getIpVersion(data) != 4) {
            throw new PacketHeaderException("Not an IPv4 packet, version: " + packetUtil.getIpVersion(data));
        }
        final int headerLength = (data[0] & 0x0F) * 4;
        final int totalLength = packetUtil.getNetworkInt(data, length, 2, 2);
        if (headerLength < MIN_HEADER_LENGTH || totalLength < headerLength || totalLength > length) {
            throw new PacketHeaderException("Truncated IPv4 packet: header " + headerLength + ", total "
                    + totalLength + ", received " + length);
        }
        final int flagsAndOffset = packetUtil.getNetworkInt(data, length, 6, 2);
        return new IPv4Header(this, headerLength, data[1] & 0xFF, totalLength,
                packetUtil.getNetworkInt(data, length, 4, 2), flagsAndOffset >> 13, flagsAndOffset & 0x1FFF,
                data[8] & 0xFF, data[9], getSourceIp(ipVersion, data, length), getDestinationIp(ipVersion, data, length));
    }

    @Override
    public InetAddress getSourceIp(byte ipVersion, byte[] data, int length) {
        return toInetAddress(data, 12, 4);
    }

    @Override
    public InetAddress getDestinationIp(byte ipVersion, byte[] data, int length) {
        return toInetAddress(data, 16, 4);
    }

    @Override
    public byte getProtocol(byte ipVersion, byte[] data, IPHeader ipHeader) {
        return data[9];
    }

    @Override
    public void setIdenficationOrFragmentId(IPHeader ipHeader, int id) {
        ((IPv4Header) ipHeader).identification = id & 0xFFFF;
    }

    @Override
    public IPHeader copyIPHeader(IPHeader ipHeader, ThreadCache.ThreadSession threadSession) {
        IPv4Header h = (IPv4Header) ipHeader;
        return new IPv4Header(this, MIN_HEADER_LENGTH, h.typeOfService, h.totalLength, h.identification, h.flags,
                h.fragmentOffset, h.timeToLive, h.getProtocol(), h.getSourceIP(), h.getDestinationIP());
    }

    @Override
    public void setMayFragment(IPHeader ipHeader, boolean mayFragment) {
        IPv4Header h = (IPv4Header) ipHeader;
        h.flags = mayFragment ? h.flags & ~DONT_FRAGMENT : h.flags | DONT_FRAGMENT;
    }

    @Override
    public void setTotalLength(IPHeader ipHeader, int totalLength) {
        ((IPv4Header) ipHeader).totalLength = totalLength;
    }

    /**
     * Writes the 20-byte header with its checksum.
     */
    @Override
    public void createIPHeaderData(IPHeader ipHeader, byte[] buffer, int length) {
        IPv4Header h = (IPv4Header) ipHeader;
        buffer[0] = (byte) (0x40 | (length / 4));
        buffer[1] = (byte) h.typeOfService;
        packetUtil.writeIntAsShortToBytes(h.totalLength, buffer, length, 2);
        packetUtil.writeIntAsShortToBytes(h.identification, buffer, length, 4);
        packetUtil.writeIntAsShortToBytes(h.flags << 13 | h.fragmentOffset, buffer, length, 6);
        buffer[8] = (byte) h.timeToLive;
        buffer[9] = h.getProtocol();
        buffer[10] = 0;
        buffer[11] = 0;
        System.arraycopy(h.getSourceIP().getAddress(), 0, buffer, 12, 4);
        System.arraycopy(h.getDestinationIP().getAddress(), 0, buffer, 16, 4);
        packetUtil.writeIntAsShortToBytes(packetUtil.calculateChecksum(buffer, length, 0, length), buffer, length, 10);
    }

    @Override
    public int getStaticHeaderSize() {
        return 12;
    }

    @Override
    public void put(ByteBuffer buffer, int tcpTotalLength) {
        buffer.put((byte) 0);
        buffer.put(TCP);
        buffer.putShort((short) tcpTotalLength);
    }
}
