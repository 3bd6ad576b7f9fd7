package org.eclipse.paho.mqttsn.gateway.messages.pi;

/**
 * Gateway provisioning request to PI, sent on /gw/v1/provision/&lt;gatewayId&gt;. The payload is
 * the base JSON: version, device, device_id, gateway_address, gateway_id, time and timestamp.
 */
public class GwProvision extends PiMessage {

    public GwProvision(int deviceType, String deviceId, String gatewayId, int gatewayAddress, byte flag, int qos) {
        super(deviceType, deviceId, gatewayId, gatewayAddress, flag, qos);
        this.topic = String.format(TOPIC_GATEWAY_PROVISION, gatewayId);
    }
}
