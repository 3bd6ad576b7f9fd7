package org.eclipse.paho.mqttsn.gateway.client;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;

/**
 * A client side of the gateway (the Bluetooth mesh): started with the app's context, it sends the
 * gateway's MQTT-SN messages to its clients.
 */
public interface ClientInterface {
    void initialize(Context context) throws MqttsException;

    void broadcastMsg(MqttsMessage msg);

    void broadcastMsg(int radius, MqttsMessage msg);
}
