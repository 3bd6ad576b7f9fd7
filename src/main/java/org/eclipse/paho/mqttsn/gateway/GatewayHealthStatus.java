package org.eclipse.paho.mqttsn.gateway;

/**
 * The gateway's health as the app hears it in the com.torvetia.mqttsn.health broadcasts: the broker
 * session, the power source, the Bluetooth scan and the mesh clients' connections.
 */
public enum GatewayHealthStatus {
    UNKNOWN, BKCONNECT, BKDISCONNECT, STOPPED, ONCHARGE, OFFCHARGE, BTSCAN_GOOD, BTSCAN_BAD, BTDISCONNECT
}
