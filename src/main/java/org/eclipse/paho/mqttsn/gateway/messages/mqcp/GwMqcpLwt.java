package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/**
 * The gateway's last will, on /gw/v1/lwt/&lt;gwId&gt;: MQCP_LWT_HEADER and the flag (set with
 * setFlag), with no payload.
 */
public class GwMqcpLwt extends MqcpMessage {

    /**
     * @param gwId  gateway id, the last topic segment
     * @param qos   will qos
     */
    public GwMqcpLwt(String gwId, int qos) {
        super(MQCP_LWT_HEADER, (byte) 0, qos);
        this.topic = String.format(GW_MQCP_LWT_TOPIC_FMT, gwId);
    }
}
