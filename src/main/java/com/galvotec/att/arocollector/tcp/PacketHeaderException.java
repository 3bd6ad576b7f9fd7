package com.galvotec.att.arocollector.tcp;

/**
 * A packet whose headers cannot be read: too short, of another version or malformed.
 */
public class PacketHeaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public PacketHeaderException(String message) {
        super(message);
    }
}
