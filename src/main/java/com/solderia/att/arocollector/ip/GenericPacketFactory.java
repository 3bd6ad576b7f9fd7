package com.solderia.att.arocollector.ip;

import com.galvotec.att.arocollector.tcp.PacketHeaderException;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.ip.v4.IPv4Handler;
import com.solderia.att.arocollector.ip.v6.IPv6Handler;
import com.solderia.att.arocollector.util.ProtocolUtil;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Chooses the IPHandler for a packet's IP version.
 */
public class GenericPacketFactory {
    private static final GenericPacketFactory instance = new GenericPacketFactory();

    public static GenericPacketFactory getInstance() {
        return instance;
    }

    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final ProtocolUtil protocolUtil = ProtocolUtil.getInstance();
    private final IPHandler ipv4Handler = new IPv4Handler();
    private final IPHandler ipv6Handler = new IPv6Handler();

    /**
     * The IPv6 handler for version 6, else the IPv4 one, which refuses packets of any other version.
     */
    public IPHandler getHandler(byte ipVersion) {
        return ipVersion == packetUtil.IpV6 ? ipv6Handler : ipv4Handler;
    }

    public IPHeader createIpHeader(byte[] data, int length, ThreadCache.ThreadSession threadSession) throws PacketHeaderException {
        final byte ipVersion = packetUtil.getIpVersion(data);
        return getHandler(ipVersion).createHeaderIfNeeded(ipVersion, data, length);
    }

    /**
     * Only TCP and UDP packets are handled by the sessions.
     */
    public boolean shouldHandlePacket(IPHeader ipHeader) {
        return protocolUtil.isSupportedProtocol(ipHeader.getProtocol());
    }

    public boolean isICMP(byte protocol) {
        return protocol == protocolUtil.ICMP_PROTOCOL || protocol == protocolUtil.ICMPV6_PROTOCOL;
    }
}
