package com.solderia.att.arocollector.ip.v4;

import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

import java.net.InetAddress;

/**
 * An IPv4 header (RFC 791). Options are not kept: a copy is a 20-byte header.
 */
public class IPv4Header extends IPHeader {
    int typeOfService;
    int totalLength;
    int identification;
    int flags;
    int fragmentOffset;
    int timeToLive;

    IPv4Header(IPHandler handler, int ipHeaderLength, int typeOfService, int totalLength, int identification,
               int flags, int fragmentOffset, int timeToLive, byte protocol,
               InetAddress sourceIP, InetAddress destinationIP) {
        super(handler, (byte) 4, ipHeaderLength, protocol, sourceIP, destinationIP);
        this.typeOfService = typeOfService;
        this.totalLength = totalLength;
        this.identification = identification;
        this.flags = flags;
        this.fragmentOffset = fragmentOffset;
        this.timeToLive = timeToLive;
    }

    public int getTotalLength() {
        return totalLength;
    }
}
