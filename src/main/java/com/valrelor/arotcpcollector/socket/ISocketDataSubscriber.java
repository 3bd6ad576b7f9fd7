package com.valrelor.arotcpcollector.socket;

import com.galvotec.att.arocollector.Packet;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Takes the IP packets that the VPN client sends.
 */
public interface ISocketDataSubscriber {
    /**
     * uid is the app that sent the packet, where known.
     */
    void transmitData(Packet packet, int uid, ThreadCache.ThreadSession threadSession);
}
