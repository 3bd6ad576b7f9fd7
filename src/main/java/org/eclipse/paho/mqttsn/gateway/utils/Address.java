package org.eclipse.paho.mqttsn.gateway.utils;

/**
 * The address that the dispatchers key their handlers by.
 */
public abstract class Address {
    /**
     * Whether other names the same peer.
     */
    public abstract boolean equal(Object other);

    /**
     * Takes the network location of another address of the same peer.
     */
    public abstract void setIPaddress(Address address);
}
