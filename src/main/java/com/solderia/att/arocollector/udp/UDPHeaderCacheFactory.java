/*
 * Holds one process-wide UDP header cache, a NoUDPHeaderCache, which pools headers just like
 * UDPHeaderCache.
 */
package com.solderia.att.arocollector.udp;

public class UDPHeaderCacheFactory {
    private static final UDPHeaderCacheFactory instance = new UDPHeaderCacheFactory();

    public static UDPHeaderCacheFactory getInstance() {
        return instance;
    }

    public final UDPHeaderCache CACHE;

    private UDPHeaderCacheFactory() {
        CACHE = new NoUDPHeaderCache();
    }

}
