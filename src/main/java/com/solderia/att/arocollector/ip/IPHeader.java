package com.solderia.att.arocollector.ip;

import java.net.InetAddress;

/**
 * The parts of an IP header that every IP version has. handler is the IPHandler of the header's
 * version, which reads and writes the rest.
 */
public class IPHeader {
    public IPHandler handler;

    private byte ipVersion;
    private int ipHeaderLength;
    private byte protocol;
    private InetAddress sourceIP;
    private InetAddress destinationIP;

    protected IPHeader(IPHandler handler, byte ipVersion, int ipHeaderLength, byte protocol,
                       InetAddress sourceIP, InetAddress destinationIP) {
        this.handler = handler;
        this.ipVersion = ipVersion;
        this.ipHeaderLength = ipHeaderLength;
        this.protocol = protocol;
        this.sourceIP = sourceIP;
        this.destinationIP = destinationIP;
    }

    public byte getIpVersion() {
        return ipVersion;
    }

    /**
     * Bytes from the start of the packet to the transport header.
     */
    public int getIPHeaderLength() {
        return ipHeaderLength;
    }

    /**
     * The transport protocol number: 6 for TCP, 17 for UDP.
     */
    public byte getProtocol() {
        return protocol;
    }

    public InetAddress getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(InetAddress sourceIP) {
        this.sourceIP = sourceIP;
    }

    public InetAddress getDestinationIP() {
        return destinationIP;
    }

    public void setDestinationIP(InetAddress destinationIP) {
        this.destinationIP = destinationIP;
    }
}
