/*
 * Holds a parsed UDP header: the ports and checksum kept by the parent transport header plus the
 * UDP length field. clear overwrites all four fields so one instance can be refilled in place
 * rather than allocated again.
 */
package com.galvotec.att.arocollector.udp;

import com.galvotec.att.arocollector.TransportHeader;

public class UDPHeader extends TransportHeader {

    public static final String TAG = "ARO:UDPHeader";

    private int length;

    public UDPHeader(int sourcePort, int destinationPort, int length, int checksum) {
        super(sourcePort, destinationPort, checksum);
        this.length = length;
    }

    public void clear(int sourcePort, int destinationPort, int length, int checksum) {
        super.clear(sourcePort, destinationPort, checksum);
        this.length = length;
    }

    @Override
    public String getType(){
        return TAG;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
