/*
 * Decides whether an IP packet's protocol number is one that is handled, which is TCP or UDP only;
 * the ICMP and ICMPv6 numbers are defined but both overloads reject them. One overload obtains the
 * protocol from the packet buffer through IPHandler, passing the IP version and parsed header; the
 * other checks a byte already extracted.
 */
package com.solderia.att.arocollector.util;

import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

/**
 * Utility methods for checking IP protocol numbers.
 */
public class ProtocolUtil {
    //----------------------------------------------------------------------------------------------
    private static final ProtocolUtil instance = new ProtocolUtil();

    //----------------------------------------------------------------------------------------------
    public static ProtocolUtil getInstance() {
        return instance;
    }

    //----------------------------------------------------------------------------------------------
    public final short ICMP_PROTOCOL = 0x01;    // ICMP protocol.
    public final short TCP_PROTOCOL = 0x06;     // TCP protocol.
    public final short UDP_PROTOCOL = 0x11;     // UDP protocol.
    public final short ICMPV6_PROTOCOL = 0x3A;  // IPV6-ICMP protocol.

    //----------------------------------------------------------------------------------------------
    public ProtocolUtil() {
    }

    //----------------------------------------------------------------------------------------------
    public boolean isSupportedProtocol(final byte ipVersion, final IPHandler ipHandler, final byte[] packetBuffer, final IPHeader ipHeader) {
        final byte protocol = ipHandler.getProtocol(ipVersion, packetBuffer, ipHeader);
        // The byte is widened to int to compare with the short constants; 6 and 17 fit in a
        // positive byte, so they match directly.
        return (protocol == TCP_PROTOCOL || protocol == UDP_PROTOCOL);
    }

    /**
     * Same test as above, for callers that already hold the protocol byte; for example 17 returns
     * true and 1 returns false.
     */
    public boolean isSupportedProtocol(final byte protocol) {
        return (protocol == TCP_PROTOCOL || protocol == UDP_PROTOCOL);
    }

}
