package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/**
 * Gateway command request, sent on /gw/v1/cmd/&lt;gwId&gt;: MQCP_GW_COMMAND_REQ_HEADER and the
 * flag, with no payload.
 */
public class GwMqcpCmdReq extends MqcpMessage {

    /**
     * @param gwId  gateway id, the last topic segment
     * @param flag  flag byte of the message
     * @param qos   qos
     */
    public GwMqcpCmdReq(String gwId, byte flag, int qos) {
        super(MQCP_GW_COMMAND_REQ_HEADER, flag, qos);
        this.topic = String.format(GW_MQCP_CMD_REQ_TOPIC_FMT, gwId);
    }
}
