package org.eclipse.paho.mqttsn.gateway.core;

/**
 * Hears a handler's broker connection state and the end of a client side's shutdown.
 */
public interface OnHandlerEventListener {
    enum ConnectState {INIT, CONNECTING, CONNECTED, NOT_CONNECTED, STOPPED}

    enum ActivityEvent {SHUTDOWNSNCLIENT, SHUTDOWNGWCLIENT}

    void onCommandEvent(ActivityEvent event);

    void onStatusEvent(ConnectState state);
}
