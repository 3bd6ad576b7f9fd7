package com.solderia.att.arocollector.udp;

import android.util.Log;

import com.galvotec.att.arocollector.udp.UDPHeader;

import com.valrelor.arotcpcollector.ListCache;

/**
 * Cache for UDPHeader objects for reuse, rather than dynamically instantiating new UDPHeader objects.
 */
public class UDPHeaderCache extends ListCache<UDPHeader> {
    //----------------------------------------------------------------------------------------------
    private static final String TAG = "ARO:UDPHeaderCache";

    /**
     * Upper bound on pooled headers. A header released while the pool is full is dropped.
     */
    private static final int MAX_SIZE = 100;

    //----------------------------------------------------------------------------------------------
    private final Object lockObject = new Object();

    //----------------------------------------------------------------------------------------------
    public UDPHeaderCache() {
        super(TAG, MAX_SIZE);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * "Release" (re-add to the cache) the specified UDPHeader for later reuse.
     *
     * @param header The UDP header to be "released" (re-added to the cache).
     */
    @Override
    public void release(final UDPHeader header) {
        // Reset before pooling. This runs outside the lock because the header is not yet visible
        // to other threads.
        header.clear(0,0,0,0);

        synchronized (lockObject) {
            // Keeps at most maxSize headers. Once full, further headers are dropped and the
            // warning is logged only once.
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
     * Get the most recently released UDP header from the list (or a new one if the list is empty),
     * initialized with the given values.
     *
     * @return The most recently released UDP header, or a new one.
     */
    public UDPHeader get(final int destinationAddress, final int sourceAddress, final int sourcePort, final int destinationPort) {
        UDPHeader header;

        synchronized (lockObject) {
            final int listSize = list.size();
            if (listSize > 0) {
                // Takes the last entry, so the most recently released header is reused first.
                header = list.remove(listSize - 1);
                header.clear(destinationAddress, sourceAddress, sourcePort, destinationPort);
            }
            else {
                header = null;
            }
        }

        // On a miss, the header is constructed outside the lock.
        if (header == null) {
            header = getNew(destinationAddress, sourceAddress, sourcePort, destinationPort);
            // Incremented only on a miss, so size counts headers created through get(), not
            // headers pooled.
            synchronized (lockObject) {
                ++size;
            }
        }

        return header;
    }

    //----------------------------------------------------------------------------------------------
    public UDPHeader getNew(final int destinationAddress, final int sourceAddress, final int sourcePort, final int destinationPort) {
        // Unlike the TCP cache, values are set through the constructor, not through clear().
        final UDPHeader header = new UDPHeader(destinationAddress, sourceAddress, sourcePort, destinationPort);
        return header;
    }

}
