package com.solderia.att.arocollector.tcp;

import android.util.Log;

import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ByteArrayCache;
import com.valrelor.arotcpcollector.ListCache;

/**
 * Cache for TCPHeader objects for reuse, rather than dynamically instantiating new TCPHeader objects.
 */
public class TCPHeaderCache extends ListCache<TCPHeader> {
    //----------------------------------------------------------------------------------------------
    private static final String TAG = "ARO:TCPHeaderCache";

    /**
     * Upper bound on pooled headers. A header released while the pool is full is dropped.
     */
    private static final int MAX_SIZE = 100;

    //----------------------------------------------------------------------------------------------
    private final Object lockObject = new Object();

    //----------------------------------------------------------------------------------------------
    public TCPHeaderCache() {
        super(TAG, MAX_SIZE);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * "Release" (re-add to the cache) the specified TCPHeader for later reuse.
     *
     * @param header The TCP header to be "released" (re-added to the cache).
     */
    @Override
    public void release(TCPHeader header) {
        // Reset with zeros and nulls before pooling. This runs outside the lock because the header
        // is not yet visible to other threads.
        header.clear(0,0,0,0,false, 0, 0, 0, 0, null, 0, 0, null);
        synchronized (lockObject) {
            // Keeps at most maxSize headers. Once full, further headers are dropped and the
            // warning is logged only the first time.
            if (maxSize > list.size()) {
                list.add(header);
            }
            else if (!limitReached) {
                limitReached = true;
                Log.w(TAG, cacheStrings.REACH_MAX_CACHE_SIZE + maxSize);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Get the most recently released TCP header from the list (or a new one if the list is empty),
     * initialized with the given values.
     *
     * @return The most recently released TCP header, or a new one.
     */
    public TCPHeader get(int destinationAddress, int sourceAddress, long sequenceNumber, int acknowledgementNumber, boolean isSynchronize, int payloadSize, int tcpHeaderLength, int windowScale, int maxSegmentSize, byte[] payloadBuffer, int payloadOffset, long beforeTime, ByteArrayCache byteArrayCache) {
        TCPHeader header;

        synchronized (lockObject) {
            final int listSize = list.size();
            if (listSize > 0) {
                // Takes the last entry, so the most recently released header is reused first.
                header = list.remove(listSize - 1);
                header.clear(destinationAddress, sourceAddress, sequenceNumber, acknowledgementNumber, isSynchronize, payloadSize, tcpHeaderLength, windowScale, maxSegmentSize, payloadBuffer, payloadOffset, beforeTime, byteArrayCache);
            }
            else {
                // Signals a miss. Construction then happens outside the lock, so a miss does not
                // hold up other threads.
                header = null;
            }
        }

        if (header == null) {
            header = getNew(destinationAddress, sourceAddress, sequenceNumber, acknowledgementNumber, isSynchronize, payloadSize, tcpHeaderLength, windowScale, maxSegmentSize, payloadBuffer, payloadOffset, beforeTime, byteArrayCache);
            // Incremented only on a miss, so here size counts headers created through get(), not
            // headers currently pooled.
            synchronized (lockObject) {
                ++size;
            }
        }

        return header;
    }

    //----------------------------------------------------------------------------------------------
    public TCPHeader getNew(int destinationAddress, int sourceAddress, long sequenceNumber, int acknowledgementNumber, boolean isSynchronize, int payloadSize, int tcpHeaderLength, int windowScale, int maxSegmentSize, byte[] payloadBuffer, int payloadOffset, long beforeTime, ByteArrayCache byteArrayCache) {
        final TCPHeader header = new TCPHeader();
        header.clear(destinationAddress, sourceAddress, sequenceNumber, acknowledgementNumber, isSynchronize, payloadSize, tcpHeaderLength, windowScale, maxSegmentSize, payloadBuffer, payloadOffset, beforeTime, byteArrayCache);
        return header;
    }

}
