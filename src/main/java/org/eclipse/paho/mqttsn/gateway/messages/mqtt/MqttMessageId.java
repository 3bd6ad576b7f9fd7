package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * Source of MQTT packet identifiers: a thread-safe rolling id in 1..65535 (never 0).
 */
public final class MqttMessageId {

    private static int lastId = 0;

    private MqttMessageId() {
    }

    /**
     * Returns the next id; after 65535 it starts again at 1.
     */
    public static synchronized int getMsgId() {
        lastId = lastId % 65535 + 1;
        return lastId;
    }
}
