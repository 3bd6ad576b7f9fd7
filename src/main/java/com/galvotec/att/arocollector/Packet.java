package com.galvotec.att.arocollector;

import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.solderia.att.arocollector.PacketBase;

/**
 * A whole IP packet, to or from the VPN client. A SYN-ACK that the engine built keeps the header it
 * was built from.
 */
public class Packet extends PacketBase {
    private TCPHeader tcpHeader;

    public Packet() {
        super();
    }

    public TCPHeader getTCPHeader() {
        return tcpHeader;
    }

    public void setTCPHeader(TCPHeader tcpHeader) {
        this.tcpHeader = tcpHeader;
    }
}
