package org.eclipse.paho.mqttsn.gateway.core;

import java.util.Hashtable;

/**
 * The topic names of the predefined MQTT-SN topic ids (GWParameters.getPredfTopicIdSize of them).
 */
public class TopicMappingTable {
    private final Hashtable<Integer, String> topics = new Hashtable<>();

    public void initialize() {
        topics.clear();
    }

    /**
     * Null for an id that is not predefined.
     */
    public String getTopicName(int topicId) {
        return topics.get(topicId);
    }
}
