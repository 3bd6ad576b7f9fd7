/*
 * Builds one process-wide TCP header cache when the class loads, pooling if VpnServiceUtil's
 * REUSE_VALUE is set, otherwise allocating; the flag is read only once.
 */
package com.solderia.att.arocollector.tcp;

import nielsen.metersdk.localvpn.VpnServiceUtil;

public class TCPHeaderCacheFactory {
    private static final TCPHeaderCacheFactory instance = new TCPHeaderCacheFactory();

    public static TCPHeaderCacheFactory getInstance() {
        return instance;
    }

    public final TCPHeaderCache CACHE;

    private TCPHeaderCacheFactory() {
        CACHE = VpnServiceUtil.getInstance().REUSE_VALUE ? new TCPHeaderCache() : new NoTCPHeaderCache();
    }
}
