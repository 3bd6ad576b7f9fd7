/*
 * Parses UDP headers from raw IP packet bytes and builds UDP reply packets that swap the addresses
 * and ports of a received packet. Parsing reads four big-endian 16-bit fields through PacketUtil
 * and hands them to a shared header cache, which returns the header object. Building copies the
 * request's IP header and rewrites it. It serializes that header into a cached byte array with a
 * fresh IPv4 checksum, then appends an eight-byte UDP header and the payload into a packet taken
 * from a concurrent packet cache. The singleton is created eagerly and holds only references to
 * shared caches and utilities.
 */
package com.galvotec.att.arocollector.udp;

import com.solderia.att.arocollector.ConcurrentPacketCacheFactory;
import com.solderia.att.arocollector.PacketCache;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.udp.UDPHeaderCache;
import com.solderia.att.arocollector.udp.UDPHeaderCacheFactory;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.util.PacketUtil;

import java.net.InetAddress;

import nielsen.metersdk.localvpn.util.ByteArrayCache;
import nielsen.metersdk.localvpn.util.ConcurrentByteArrayCache;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class UDPPacketFactory {

    private static final UDPPacketFactory instance = new UDPPacketFactory();
    public static UDPPacketFactory getInstance(){
        return instance;
    }
    private static boolean needsImpl;

    private final String TAG = "ARO:UDPPacketFactory";

    private final UDPHeaderCache udpHeaderCache;
    private final PacketCache concurrentPacketCache;
    private final PacketUtil packetUtil;

    private final String MINIMUM_UDP_HEADER = "Minimum UDP header is 8 bytes.";

    private UDPPacketFactory(){
        udpHeaderCache = UDPHeaderCacheFactory.getInstance().CACHE;
        concurrentPacketCache = ConcurrentPacketCacheFactory.getInstance().CACHE;
        packetUtil = PacketUtil.getInstance();
    }


    /**
     * Reads a UDP header that starts at pos in a packet whose valid bytes end at totalLength.
     * Example: with a 20-byte IPv4 header and totalLength 48, length is 28, the ports sit at bytes
     * 20 to 23, the length at 24 to 25 and the checksum at 26 to 27.
     */
    public UDPHeader createUDPHeader(byte[] data, int totalLength, int pos) throws PacketHeaderException {

        //data layout is same for IPv4 and IPv6
        int length = totalLength - pos;
        // All four fields are read below, so a remainder shorter than eight bytes throws here
        // instead of yielding a partly read header.
        if (length < 8 /* len_UDP_Header */) throw new PacketHeaderException(MINIMUM_UDP_HEADER);

        final PacketUtil packetUtil = this.packetUtil;
        int sourcePort      = packetUtil.getSourcePort(     data, totalLength, pos);
        int destinationPort = packetUtil.getDestinationPort(data, totalLength, pos);
        // The pre-increment pos+=4 skips both ports, so the length is read at pos+4 and the next
        // pos+=2 puts the checksum at pos+6.
        int udpHeaderLength = packetUtil.getNetworkInt(data, totalLength, pos+=4, 2);
        int checksum        = packetUtil.getNetworkInt(data, totalLength, pos+=2, 2);

        // The header object comes from the shared cache rather than being constructed here.
        return udpHeaderCache.get(sourcePort, destinationPort,  udpHeaderLength, checksum);
    }

    /**
     * Builds a reply to referencePacket: source and destination IPs and ports are swapped, and
     * length bytes of data become the payload. A null data yields an empty eight-byte UDP datagram
     * whatever length says.
     */
    public Packet createResponsePacket(IPHeader referencePacket, UDPHeader referenceUdpHeader, byte[] data, int length) {

        // For 100 payload bytes udpLength is 108; with a 20-byte IP header, totalLength below
        // becomes 128.
        int udpLength  = (data != null? length  : 0) + 8 /* len_UDP_Header */;

        final InetAddress srcAddress = referencePacket.getDestinationIP();
        final InetAddress dstAddress = referencePacket.getSourceIP();
        final int dstPort = referenceUdpHeader.getDestinationPort();
        final int srcPort = referenceUdpHeader.getSourcePort();

        final ThreadCache.ThreadSession threadSession = ThreadCache.getInstance().getThreadSession();
        final ByteArrayCache byteArrayCache = ConcurrentByteArrayCache.getInstance().BYTE_ARRAY_CACHE;

        // Response does not fragment
        final IPHeader responseHeader = referencePacket.handler.copyIPHeader(referencePacket, threadSession);
        responseHeader.handler.setMayFragment(responseHeader, false);
        responseHeader.setSourceIP(srcAddress);
        responseHeader.setDestinationIP(dstAddress);
        // Each reply takes the next value of the shared counter as its identification field.
        responseHeader.handler.setIdenficationOrFragmentId(responseHeader, packetUtil.getPacketId());
        int totalLength = udpLength + responseHeader.getIPHeaderLength();
        responseHeader.handler.setTotalLength(responseHeader, totalLength);
        // After setBuffer the packet holds destBuffer together with the cache it came from, sized
        // to exactly totalLength.
        byte[] destBuffer = byteArrayCache.get(totalLength, TAG);

        final Packet responsePacket = concurrentPacketCache.get(null);
        responsePacket.setBuffer(destBuffer, totalLength, TAG, byteArrayCache);

        //store bytes of IP header in destBuffer with checksum
        int ipLen = responseHeader.getIPHeaderLength();
        // The IP header is serialized into a separate scratch array so its checksum can be summed
        // over exactly ipLen bytes before it is copied into destBuffer.
        byte[] ipBuff = byteArrayCache.get(ipLen, TAG);
        responseHeader.handler.createIPHeaderData(responseHeader, ipBuff, ipLen);
        responseHeader.handler.releaseIPHeader(responseHeader, threadSession);
        // In an IPv4 header, bytes 10 and 11 hold the header checksum; an IPv6 header has none.
        // They are zeroed before summing so the old value does not enter the new sum.
        if (((ipBuff[0] >> 4) & 0x0F) == 4) {
            ipBuff[10] = 0x00;
            ipBuff[11] = 0x00;
            // ipLen is both the buffer length and the end offset, so every header byte is summed.
            int checksum = packetUtil.calculateChecksum(ipBuff, ipLen, 0, ipLen);
            // The checksum is stored big-endian, high byte first, and only its low 16 bits are
            // kept.
            ipBuff[10] = (byte) (checksum >> 8 & 0xFF);
            ipBuff[11] = (byte) (checksum      & 0xFF);
        }
        System.arraycopy(ipBuff, 0, destBuffer, 0, ipLen);
        byteArrayCache.release(ipBuff, TAG);


        //store bytes of UDP header in destBuffer, checksum left as zero
        packetUtil.writeIntAsShortToBytes(dstPort,      destBuffer, totalLength, ipLen          );
        packetUtil.writeIntAsShortToBytes(srcPort,      destBuffer, totalLength, ipLen         +=2);
        packetUtil.writeIntAsShortToBytes(udpLength,    destBuffer, totalLength, ipLen         +=2);
        // Steps past the length field so the two zero checksum bytes land at ipLen+6 and ipLen+7,
        // leaving ipLen at the payload start.
        ipLen += 2;
        destBuffer[ipLen++]=0x00;
        destBuffer[ipLen++]=0x00;

        if (data != null) {
            // The payload starts right after the eight-byte UDP header, at IP header length plus
            // 8.
            System.arraycopy(data, 0, destBuffer, ipLen, length);
        }

        return responsePacket;
    }
}
