package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;

/**
 * Handles the messages that a dispatcher routes to one address or device.
 */
public abstract class MsgHandler {
    public abstract void initialize(Context context);

    public abstract void handleMqttsMessage(MqttsMessage msg);

    public abstract void handleMqttMessage(MqttMessage msg);

    public abstract void handleControlMessage(ControlMessage msg);
}
