package org.eclipse.paho.mqttsn.gateway.messages;

import android.bluetooth.BluetoothDevice;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;

/**
 * What the dispatchers carry: an MQTT-SN (type 1), MQTT (type 2) or control (type 3) message, with
 * the address or Bluetooth device that it comes from or goes to.
 */
public class Message {
    private final Address address;
    private final BluetoothDevice device;
    private int type;
    private MqttsMessage mqttsMessage;
    private MqttMessage mqttMessage;
    private ControlMessage controlMessage;
    private ClientInterface clientInterface;

    public Message(Address address) {
        this.address = address;
        this.device = null;
    }

    public Message(BluetoothDevice device) {
        this.address = null;
        this.device = device;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Address getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public MqttsMessage getMqttsMessage() {
        return mqttsMessage;
    }

    public void setMqttsMessage(MqttsMessage mqttsMessage) {
        this.mqttsMessage = mqttsMessage;
    }

    public MqttMessage getMqttMessage() {
        return mqttMessage;
    }

    public void setMqttMessage(MqttMessage mqttMessage) {
        this.mqttMessage = mqttMessage;
    }

    public ControlMessage getControlMessage() {
        return controlMessage;
    }

    public void setControlMessage(ControlMessage controlMessage) {
        this.controlMessage = controlMessage;
    }

    public ClientInterface getClientInterface() {
        return clientInterface;
    }

    public void setClientInterface(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }
}
