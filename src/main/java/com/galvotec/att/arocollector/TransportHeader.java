package com.galvotec.att.arocollector;

/**
 * The fields that TCP and UDP headers share.
 */
public class TransportHeader {
    private int sourcePort;
    private int destinationPort;
    private int checksum;

    public TransportHeader() {
    }

    public TransportHeader(int sourcePort, int destinationPort, int checksum) {
        clear(sourcePort, destinationPort, checksum);
    }

    /**
     * Sets every field, so a cached header can serve another packet.
     */
    public void clear(int sourcePort, int destinationPort, int checksum) {
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.checksum = checksum;
    }

    public String getType() {
        return "ARO:TransportHeader";
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getDestinationPort() {
        return destinationPort;
    }
}
