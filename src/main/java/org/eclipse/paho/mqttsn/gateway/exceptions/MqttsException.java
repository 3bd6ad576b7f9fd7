package org.eclipse.paho.mqttsn.gateway.exceptions;

/**
 * A failure of the gateway's broker or client side.
 */
public class MqttsException extends Exception {
    public MqttsException(String message) {
        super(message);
    }
}
