package com.solderia.att.arocollector.ip.v6;

import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

import java.net.InetAddress;

/**
 * The fixed 40-byte IPv6 header (RFC 8200), followed directly by the transport header.
 */
public class IPv6Header extends IPHeader {
    int trafficClass;
    int flowLabel;
    int payloadLength;
    int hopLimit;

    IPv6Header(IPHandler handler, int trafficClass, int flowLabel, int payloadLength, byte nextHeader, int hopLimit,
               InetAddress sourceIP, InetAddress destinationIP) {
        super(handler, (byte) 6, 40, nextHeader, sourceIP, destinationIP);
        this.trafficClass = trafficClass;
        this.flowLabel = flowLabel;
        this.payloadLength = payloadLength;
        this.hopLimit = hopLimit;
    }
}
