/*
 * Holds shared constant strings for the UDP states; ADD_CLIENT_UDP_DATA tags the byte arrays taken
 * from the pool.
 */
package com.valrelor.arotcpcollector.session.udp.state;

public class UdpStateStrings {
    private static final UdpStateStrings instance = new UdpStateStrings();

    public static UdpStateStrings getInstance() {
        return instance;
    }

    public final String ADD_CLIENT_UDP_DATA = "BRO:UdpState - addClientUDPData";

    public final String ADDED_UDP_DATA_FOR_BG_WORKER = "added UDP data for bg worker to send: ";
}
