package com.solderia.att.arocollector;

public class ConcurrentPacketCacheFactory {
    private static final ConcurrentPacketCacheFactory instance = new ConcurrentPacketCacheFactory();

    public static ConcurrentPacketCacheFactory getInstance() {
        return instance;
    }

    /**
     * The packet pool that the packet factories share across the session threads.
     */
    public final PacketCache CACHE = new PacketCache("ARO:ConcurrentPacketCache");
}
