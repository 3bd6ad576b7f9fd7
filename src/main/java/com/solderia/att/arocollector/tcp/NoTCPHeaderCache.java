/*
 * Replaces header pooling with plain allocation: get builds a fresh TCPHeader through the
 * inherited getNew on every call and never touches the list or the size count.
 */
package com.solderia.att.arocollector.tcp;

import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ByteArrayCache;

public class NoTCPHeaderCache extends TCPHeaderCache {
    @Override
    public TCPHeader get(int destinationAddress, int sourceAddress, long sequenceNumber, int acknowledgementNumber, boolean isSynchronize, int payloadSize, int tcpHeaderLength, int windowScale, int maxSegmentSize, byte[] payloadBuffer, int payloadOffset, long beforeTime, ByteArrayCache byteArrayCache) {
        return getNew(destinationAddress, sourceAddress, sequenceNumber, acknowledgementNumber, isSynchronize, payloadSize, tcpHeaderLength, windowScale, maxSegmentSize, payloadBuffer, payloadOffset, beforeTime, byteArrayCache);
    }

    /**
     * Does nothing, unlike the base release, which clears the header and may store it for reuse.
     */
    @Override
    public void release(TCPHeader header) {
    }
}
