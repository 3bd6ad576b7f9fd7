package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/**
 * A wearable's last will, received on /wear/v1/lwt/&lt;clientId&gt;: the MQCP header and the
 * flag, where 0 means the wearable disconnected. A payload shorter than header and flag is left
 * unparsed, so its flag reads 0.
 */
public class WearMqcpLwt extends MqcpMessage {

    /**
     * @param clientId  the wearable's id, the last topic segment
     * @param payload   the received MQCP message
     * @param qos       qos
     */
    public WearMqcpLwt(String clientId, byte[] payload, int qos) {
        super(payload, qos);
        this.topic = String.format(WEAR_MQCP_LWT_TOPIC_FMT, clientId);
    }
}
