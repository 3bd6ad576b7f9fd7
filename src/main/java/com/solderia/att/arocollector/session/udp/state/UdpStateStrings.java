/*
 * Holds fixed log-message text for UDP state handling as final instance fields, read through the
 * shared instance from getInstance() or a separately constructed one.
 */
package com.solderia.att.arocollector.session.udp.state;

public class UdpStateStrings {
    public final String ENTER_STATE_IGNORED = " enterState() ignored";
    public final String ADD_CLIENT_UDP_DATA = "ARO:UdpState - addClientUDPData";
    public final String ADDED_UDP_DATA_FOR_BG_WORKER = "added UDP data for bg worker to send: ";

    private static final UdpStateStrings instance = new UdpStateStrings();
    public static UdpStateStrings getInstance() {
        return instance;
    }

    public UdpStateStrings() {
    }
}
