/*
 * Byte-level helpers shared by the packet pipeline: reading and writing big-endian integers in raw
 * buffers, and computing the one's-complement Internet checksum for IP headers and for TCP or
 * other upper layers with a pseudo header. It also checks TCP options, compares addresses and
 * dispatches transport header parsing by protocol number. The int readers take a buffer, the end
 * of its valid bytes and a start offset, and clip reads at that end instead of throwing. Checksums
 * over 512 bytes or more are delegated to a parser utility. The singleton shares an atomic counter
 * for packet identification numbers and formats addresses with a per-thread string builder.
 */
package com.galvotec.att.arocollector.util;

import android.util.Log;

import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.util.ProtocolUtil;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.TransportHeader;
import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;
import com.galvotec.att.arocollector.udp.UDPPacketFactory;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import nielsen.metersdk.localvpn.parser.ParserResultUtilBase;
import nielsen.metersdk.localvpn.parser.ParserResultUtilFactory;
import nielsen.metersdk.localvpn.util.ExceptionUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class PacketUtil {

    private static final PacketUtil instance = new PacketUtil();

    public static PacketUtil getInstance(){
        return instance;
    }

    public final String TAG = "VPN:PacketUtil";

    private final ProtocolUtil protocolUtil = ProtocolUtil.getInstance();
    public final byte IpV4 = 0x04;
    public final byte IpV6 = 0x06;
    private final String UNKNOWN_OPTION = "unknown option: ";

    public final byte NOT_SET = -128;

    private final ParserResultUtilBase parserResultUtilBase = ParserResultUtilFactory.getInstance().parserResultUtilBase;

    /**
     * Shared across threads; getAndIncrement gives each caller a distinct value and wraps to
     * negative past Integer.MAX_VALUE.
     */
    private AtomicInteger sPacketId = new AtomicInteger(0);
    public int getPacketId(){
        return sPacketId.getAndIncrement();
    }

    /**
     * Writes value big-endian into buf[start..start+3]; if fewer than four bytes remain before
     * total it writes nothing and returns silently. The parameter order here is start then total,
     * the reverse of writeIntAsShortToBytes.
     */
    public void writeIntToBytes(int value, byte[] buf, int start, int total) {
        if(total-start < 4) return;
        buf[start  ]= (byte) ((value >> 24) & 0xFF);
        buf[start+1]= (byte) ((value >> 16) & 0xFF);
        buf[start+2]= (byte) ((value >> 8) & 0xFF);
        buf[start+3]= (byte) (value & 0xFF);
    }

    /**
     * Writes the low 16 bits of value big-endian, so 0x1F90 (8080) becomes bytes 0x1F, 0x90;
     * nothing is written if fewer than two bytes remain before total.
     */
    public void writeIntAsShortToBytes(int value, byte[] buf, int total, int start) {
        if(total-start < 2) return;
        buf[start  ] = (byte) ((value >> 8 ) & 0xFF);
        buf[start+1] = (byte) (value  & 0xFF);
    }

    /**
     * Combines two bytes big-endian into a signed short without a bounds check, so bytes 0xFF 0xFE
     * give -2.
     */
    public short getNetworkShort(byte[] data, int start) {

        short network = 0;
        network |= (data[start  ] & 0xff);
        network = (short) (network << 8);
        network |= (data[start+1] & 0xff);
        return network;
    }

    /**
     * Reads up to four bytes big-endian, capping size at 4 and stopping at totalLength, so a
     * truncated read returns fewer bytes unpadded. Example: 0x01 0xBB with size 2 give 443, but if
     * totalLength is start+1 only 0x01 is read, giving 1. Four bytes with the top bit set come
     * back negative.
     */
    public int getNetworkInt(byte[] data, int totalLength, int start, int size) {
        if(size>4) size=4;
        final int END = start+size > totalLength? totalLength : start+size;
        int network= 0;
        for(int i=start; i<END; i++) {
            network |= (data[i] & 0xff);
            // The shift is skipped after the last byte so that byte stays in the low eight bits.
            if(i<END-1) network = network << 8;
        }
        return network;
    }

    /**
     * Same loop as getNetworkInt but accumulated in a long, so four 0xFF bytes give 4294967295
     * instead of -1.
     */
    public long getNetworkUnsignedInt(byte[] data, int len, int pos, int size) {
        if(size>4) size=4;
        final int END = pos+size > len? len : pos+size;
        long network= 0;   //long unsigned
        for(int i=pos; i<END; i++) {
            network |= (long) (data[i] & 0xff);
            if(i<END-1) network = network << 8;
        }
        return network;
    }

    /**
     * Builds the 12-byte pseudo header (source IP, destination IP, a zero byte, protocol 6,
     * segment length), appends len segment bytes from offset, pads to an even size and checks the
     * whole; a correct segment including its stored checksum sums to all ones.
     */
    private boolean isValidTCPChecksum(int srcIP, int dstIP,
                                        byte[] tcpheader, short len, int offset)
    {
        final short IPPROTOCOL = 6;      //TCP
        int lenTcp;
        boolean hasPadding=false;
        if( (lenTcp=12+len) % 2 != 0) {   //12 is pseudo header length
            lenTcp++;
            hasPadding = true;
        }

        ByteBuffer bb = ByteBuffer.allocate(lenTcp);
        bb.putInt(srcIP);         // 4 bytes
        bb.putInt(dstIP);         // 4 bytes
        bb.put((byte)0x00);       // 1 byte padding
        bb.put((byte)IPPROTOCOL); // 1 byte protocol
        bb.putShort((short) len); // 2 bytes packet length
        bb.put(tcpheader, offset, len);
        if(hasPadding) bb.put((byte)0x00);      //padding
        byte[] packet = bb.array();
        return isValidIPChecksum(packet, packet.length, lenTcp);
    }

    /**
     * Sums 16-bit big-endian words up to checksumLength, folds carries into the low 16 bits, and
     * is valid when the low 16 bits of the complement are zero, that is when the folded sum is
     * 0xFFFF.
     */
    private boolean isValidIPChecksum(byte[] buff, int len, int checksumLength){
        int sum = 0;
        int pos = 0;
        while (pos < checksumLength) {
            sum += getNetworkInt(buff, len, pos, 2);
            pos += 2;
        }
        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        ByteBuffer bb = ByteBuffer.allocate(4);
        // putInt stores ~sum big-endian, so getShort(2) reads its low 16 bits.
        bb.putInt(~sum);
        short checksum = bb.getShort(2);
        return checksum == 0;
    }

    /**
     * Returns the one's-complement Internet checksum of 16-bit words read from pos while pos is
     * below checksumLength, so checksumLength acts as an end offset. Only the low 16 bits are
     * meaningful because ~ also sets the upper bits; callers keep two bytes.
     */
    public int calculateChecksum(byte[] buffer, int totalLength, int pos, int checksumLength) {
        long sum = 0;

        // From 512 bytes on, the delegated result is returned as is, without the folding and
        // complement below.
        if(checksumLength < 512) {
            while (pos < checksumLength) {
                sum += getNetworkInt(buffer, totalLength, pos, 2);
                pos+=2;
            }
        }
        else{
            return parserResultUtilBase.getChecksum(buffer, pos, checksumLength);
        }

        // Folding example: 0x1ABCD becomes 0xABCD + 0x1 = 0xABCE; the loop repeats because one
        // fold can carry again.
        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        sum = ~sum;
        return (int) sum;
    }

    /**
     * Computes the TCP checksum with an IPv4 pseudo header: the two addresses and the 16-bit
     * length come from a 10-byte buffer, then protocol 6, then the segment from offset. Both
     * addresses must be four bytes, since a 16-byte address does not fit and put throws
     * BufferOverflowException.
     */
    public int calculateTCPHeaderChecksum(byte[] tcpHeaderBuffer, int offset, int tcpTotalLength, InetAddress destinationAddress, InetAddress sourceAddress) {
        int sum = 0;
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.put(sourceAddress.getAddress()); // 8 bytes for the source and destination ip
        buffer.put(destinationAddress.getAddress());
        buffer.putShort((short) tcpTotalLength); // and total length

        byte[] sourceAndDestArray = buffer.array();

        // add the pseudo header which is used in the checksum calculation
        for (int i = 0; i < sourceAndDestArray.length - 1; i += 2) {
            // The masks drop the sign extension Java applies to each byte, keeping the high byte
            // in bits 8 to 15 and the low byte in bits 0 to 7.
            sum += (sourceAndDestArray[i] << 8 & 0xFF00) + (sourceAndDestArray[i + 1] & 0xFF);
        }

        sum += 6; // protocol TCP

        // LENGTH is the index of the last segment byte. Even lengths pair bytes up to it; odd
        // lengths stop one pair short and add the last byte as a zero-padded high byte, so a
        // trailing 0x41 adds 0x4100. Example: offset 0 and length 5 give LENGTH 4, pairs at 0 and
        // 2, then byte 4.
        final int LENGTH = offset + tcpTotalLength - 1;
        if(tcpTotalLength < 512) {
            if((tcpTotalLength & 1) != 1){
                for (int i = offset; i < LENGTH; i += 2) {
                    sum += (tcpHeaderBuffer[i] << 8 & 0xFF00) + (tcpHeaderBuffer[i + 1] & 0xFF);
                }
            }
            else {
                //pad odd bytes
                for (int i = offset; i < LENGTH - 1; i += 2) {
                    sum += (tcpHeaderBuffer[i] << 8 & 0xFF00) + (tcpHeaderBuffer[i + 1] & 0xFF);
                }
                sum += tcpHeaderBuffer[LENGTH] << 8 & 0xFF00;
            }
        }
        else{
            // For 512 bytes or more the pseudo-header sum so far is passed to the parser utility
            // and its return is added to the sum.
            sum += parserResultUtilBase.getTCPHeaderChecksum(sum, tcpHeaderBuffer, offset, tcpTotalLength);
        }

        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        sum = ~sum;
        return (int) sum;
    }

    /**
     * Pseudo-header checksum whose version-dependent size and fields come from the IP header's
     * handler: both addresses, then the handler's fields for the given length, then the
     * upper-layer bytes, zero-padded to an even size so every word is complete. Example: a 12-byte
     * pseudo header and a 21-byte segment give 33, padded to 34.
     */
    public int calculateUpperLayerHeaderChecksum(final IPHeader ipHeader, final byte[] upperLayerHeaderBuffer, final int offset, final int tcpTotalLength, final byte[] destinationAddress, final byte[] sourceAddress) {
        final int pseudoHdrLen = ipHeader.handler.getStaticHeaderSize();
        int padding = 0;
        int size = pseudoHdrLen + tcpTotalLength;
        if(size % 2 != 0) {
            padding = 1;
            size ++;
        }
        //big endian buffer
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put(sourceAddress);
        buffer.put(destinationAddress);
        ipHeader.handler.put(buffer, tcpTotalLength);

        buffer.put(upperLayerHeaderBuffer, offset, tcpTotalLength);

        if(padding == 1)
            buffer.put((byte) 0x00);

        byte[] sourceAndDestArray = buffer.array();
        // The zero padding byte adds nothing to the sum; a size of 512 or more takes the delegated
        // path in calculateChecksum.
        return calculateChecksum(sourceAndDestArray, sourceAndDestArray.length, 0, size);
    }

    /**
     * Formats a big-endian int as dotted decimal, so 0xC0A80001 gives 192.168.0.1. The per-thread
     * builder is cleared first and reused, so only the returned String should be kept.
     */
    public String intToIPAddress(int ip) {
        final StringBuilder sbuf = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sbuf.delete(0, sbuf.length());
        return sbuf.append((ip >>> 24) & 0xFF).append('.')
                .append((ip >>> 16) & 0xFF).append('.')
                .append((ip >>> 8) & 0xFF).append('.')
                .append(ip & 0xFF).toString();

    }

    //Checks for correctness in options
    public boolean isPacketCorrupted(TCPHeader tcpHeader) {
        // Walks the option bytes and skips each known option by its length minus one, since the
        // loop adds one more: maximum segment size 4 bytes, window scale 3, sack permitted 2,
        // timestamp 10 and sack by its own length byte. Unknown kinds are logged and stepped over
        // one byte at a time. Kind 0x17, or any exception such as reading past the array, reports
        // the packet as corrupted.
        try {

            int optionLength = tcpHeader.optionLength;
            final byte options[] = tcpHeader.getOptions();
            for(int i=0; i<optionLength;i++){
                final short optionNumber = options[i];
                switch(optionNumber){
                    case 0x00:          //eol
                    case 0x01:          //nop
                        break;

                    case 0x02:          //maximum segment size
                        i += 3;
                        break;

                    case 0x03:          //window scale
                    case 0x0e:
                        i += 2;
                        break;

                    case 0x04:          //sack permitted
                        i += 1;
                        break;

                    case 0x05:          //sack
                    case 0x0f:
                        // options[i+1] is the option's length byte; for a length of 10, i moves 9
                        // here and 1 in the loop, landing on the next option.
                        i += options[i+1] - 1;
                        break;

                    case 0x08:          //time stamp
                        i += 9;         //total length is 10
                        break;

                    case 0x17:
                        return true;

                    default:
                        Log.e(TAG, UNKNOWN_OPTION + options[i]);
                        break;
                }
            }
        }
        catch(Throwable e){
            Log.e(TAG, ExceptionUtil.getInstance().EXCEPTION , e);
            return true;
        }
        return false;
    }

    public boolean isSiteLocalAddress(final InetAddress ip) {
        return ip.isSiteLocalAddress();
    }

    /**
     * Compares raw address bytes, so addresses of different byte lengths are never equal.
     */
    public boolean isSame(InetAddress address1, InetAddress address2){
        return isSame(address1.getAddress(), address2.getAddress());
    }

    public boolean isSame(final byte[] addressBytes, final byte[] address2){
        if(addressBytes.length != address2.length) return false;

        for(int i=0, length=addressBytes.length; i<length; i++){
            if(addressBytes[i] != address2[i]) return false;
        }
        return true;
    }

    /**
     * Compares only the first address2.length bytes, so a longer addressBytes with a matching
     * prefix counts as equal and a shorter one throws ArrayIndexOutOfBoundsException.
     */
    public boolean isSameX(final byte[] addressBytes, final byte[] address2){
        for(int i=0, length=address2.length; i<length; i++){
            if(addressBytes[i] != address2[i]) return false;
        }
        return true;
    }

    /**
     * Writes the low 32 bits of value big-endian, so unsigned values above Integer.MAX_VALUE fit;
     * nothing is written if fewer than four bytes remain before sizeBuffer.
     */
    public void writeLongAsIntToBytes(long value, byte[] buf, int sizeBuffer, int start) {
        if(sizeBuffer-start < 4) return;

        buf[start  ]= (byte) ((value >> 24) & 0xFF);
        buf[start+1]= (byte) ((value >> 16) & 0xFF);
        buf[start+2]= (byte) ((value >> 8) & 0xFF);
        buf[start+3]= (byte) (value & 0xFF);
    }

    /**
     * The source port is the first 16-bit word at pos and the destination port the next, at pos+2.
     */
    public int getSourcePort(byte[] buffer, int totalLength, int pos) {

        return getNetworkInt(buffer, totalLength, pos, 2);
    }

    public int getDestinationPort(byte[] buffer, int totalLength, int pos) {
        return getNetworkInt(buffer, totalLength, pos+2, 2);
    }

    /**
     * The shift is arithmetic, but a first byte of 0x45 gives 4 and 0x60 gives 6.
     */
    public byte getIpVersion(byte[] ipBuff) {
        // read version field: first 4 bits of first byte
        return (byte) (ipBuff[0] >> 4);
    }

    public byte getIpVersion(byte[] ipBuff, int type) {
        // read version field: first 4 bits of the byte at the given offset
        return (byte) (ipBuff[type] >> 4);
    }

    /**
     * Versions other than 4 and 6 are rejected before ProtocolUtil examines the protocol.
     */
    public boolean isValidIpPacket(final IPHandler handler, byte[] data, final IPHeader ipHeader){

        // read version field: first 4 bits of first byte
        final byte ipVersion = (byte) (data[0] >> 4);

        if(!isSupportedIpVersion(ipVersion))
            return  false;

        return protocolUtil.isSupportedProtocol(ipVersion, (IPHandler)handler, data, (IPHeader)ipHeader);
    }

    public boolean isValidIpPacket(final byte ipVersion, final byte ipProtocol){
        if(!isSupportedIpVersion(ipVersion))
            return  false;

        return protocolUtil.isSupportedProtocol(ipProtocol);
    }

    public int getSourceIpAsInt(byte[] data){
        return getSourceIpAsInt(data, 0);
    }

    /**
     * type is the byte offset of the IP header; offsets 12 and 16 from it are where an IPv4 header
     * stores the source and destination addresses.
     */
    private int getSourceIpAsInt(byte[] data, int type){
        return getNetworkInt(data, data.length, type + 12, 4);
    }

    public int getDestinationIpAsInt(byte[] data){
        return getDestinationIpAsInt(data, 0);
    }

    private int getDestinationIpAsInt(byte[] data, int type){
        return getNetworkInt(data, data.length, type + 16, 4);
    }

    /**
     * Dispatches on the IP protocol number, 6 for TCP and 17 for UDP, parsing the transport header
     * that starts right after the IP header; any other protocol returns null, so callers must
     * check. The unchecked cast means T must match the class the protocol yields.
     */
    public <T extends TransportHeader>  T createTransportHeader(final Packet packet, final IPHeader ipHeader)
            throws PacketHeaderException {


        switch (ipHeader.getProtocol()) {
            case 6:     //TCP
                return (T) TCPPacketFactory.getInstance().createTCPHeader(
                        packet.getBuffer(), packet.length, ipHeader.getIPHeaderLength());
            case 17:    //UDP
                return (T) UDPPacketFactory.getInstance().createUDPHeader(
                        packet.getBuffer(), packet.length, ipHeader.getIPHeaderLength());

            default:
                return null;
        }
    }

    private boolean isSupportedIpVersion(final byte ipVersion){
        if(ipVersion == IpV4 || ipVersion == IpV6)
            return true;
        else
            return false;
    }

    public boolean isSiteLocalAddress(int ip){
        int secondByte =  (ip >> 16) & 0xFF;
        int firstByte  = ((ip >> 24) & 0xFF) & 0xFF;
        if(firstByte == 10)
            return  true;
        if(firstByte == 172 && (secondByte & 0xF0) == 16 )
            return true;
        if(firstByte == 192 && (secondByte & 0xFF) == 168)
            return true;
        return false;
    }
}
