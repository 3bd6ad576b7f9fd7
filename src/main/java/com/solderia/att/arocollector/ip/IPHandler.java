package com.solderia.att.arocollector.ip;

import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.util.PacketUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Reads and writes the IP headers of one IP version. The byte[] readers take the raw packet and its
 * length; the transport ports are read after the header that ipHeader describes.
 */
public abstract class IPHandler {
    protected final PacketUtil packetUtil = PacketUtil.getInstance();

    public abstract byte getIpVersion();

    /**
     * Parses the IP header at the start of data, throwing when the packet is not a whole packet of
     * this version.
     */
    public abstract IPHeader createHeaderIfNeeded(byte ipVersion, byte[] data, int length) throws PacketHeaderException;

    public abstract InetAddress getSourceIp(byte ipVersion, byte[] data, int length);

    public abstract InetAddress getDestinationIp(byte ipVersion, byte[] data, int length);

    public abstract byte getProtocol(byte ipVersion, byte[] data, IPHeader ipHeader);

    public abstract void setIdenficationOrFragmentId(IPHeader ipHeader, int id);

    /**
     * A new header with the same fields, for building a response.
     */
    public abstract IPHeader copyIPHeader(IPHeader ipHeader, ThreadCache.ThreadSession threadSession);

    public abstract void setMayFragment(IPHeader ipHeader, boolean mayFragment);

    /**
     * Sets the length of the whole packet, this header included.
     */
    public abstract void setTotalLength(IPHeader ipHeader, int totalLength);

    /**
     * Writes the header's length bytes to the start of buffer.
     */
    public abstract void createIPHeaderData(IPHeader ipHeader, byte[] buffer, int length);

    /**
     * The size of the pseudo header over which TCP checksums are taken.
     */
    public abstract int getStaticHeaderSize();

    /**
     * Writes the part of the TCP pseudo header that follows the two addresses.
     */
    public abstract void put(ByteBuffer buffer, int tcpTotalLength);

    public String inetAddressToString(InetAddress address) {
        return address.getHostAddress();
    }

    /**
     * Whether the header is one of this handler's IP version.
     */
    public boolean isSame(IPHeader ipHeader) {
        return ipHeader.getIpVersion() == getIpVersion();
    }

    public int getSourcePort(byte ipVersion, byte[] data, int length, IPHeader ipHeader) {
        return packetUtil.getSourcePort(data, length, ipHeader.getIPHeaderLength());
    }

    public int getDestinationPort(byte ipVersion, byte[] data, int length, IPHeader ipHeader) {
        return packetUtil.getDestinationPort(data, length, ipHeader.getIPHeaderLength());
    }

    /**
     * Copies that are handed out are not pooled, so nothing is kept here.
     */
    public void releaseIPHeader(IPHeader ipHeader, ThreadCache.ThreadSession threadSession) {
    }

    /**
     * A 64-bit FNV-1a hash of the protocol and both endpoints, never -1 (the invalid key).
     */
    public long getSessionKey(int protocol, InetAddress remoteIp, int remotePort, InetAddress localIp, int localPort) {
        long hash = 0xcbf29ce484222325L;
        hash = fnv(hash, protocol);
        hash = fnv(hash, remoteIp.getAddress());
        hash = fnv(hash, remotePort >> 8);
        hash = fnv(hash, remotePort);
        hash = fnv(hash, localIp.getAddress());
        hash = fnv(hash, localPort >> 8);
        hash = fnv(hash, localPort);
        return hash == -1 ? -2 : hash;
    }

    private static long fnv(long hash, byte[] bytes) {
        for (byte b : bytes) {
            hash = fnv(hash, b);
        }
        return hash;
    }

    private static long fnv(long hash, int b) {
        return (hash ^ (b & 0xFF)) * 0x100000001b3L;
    }

    protected static InetAddress toInetAddress(byte[] data, int offset, int size) {
        byte[] address = new byte[size];
        System.arraycopy(data, offset, address, 0, size);
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
