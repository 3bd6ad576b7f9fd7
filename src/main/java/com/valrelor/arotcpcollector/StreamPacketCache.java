package com.valrelor.arotcpcollector;

import com.solderia.att.arocollector.PacketBase;

/**
 * Pool of the packets of session streams; the tracker logs its size with the other caches.
 */
public class StreamPacketCache extends ListCache<PacketBase> {
    private static final String TAG = "BRO:StreamPacketCache";
    private static final int MAX_SIZE = 200;

    private static final StreamPacketCache instance = new StreamPacketCache();

    public static StreamPacketCache getInstance() {
        return instance;
    }

    private StreamPacketCache() {
        super(TAG, MAX_SIZE);
    }
}
