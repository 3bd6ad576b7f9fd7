package org.eclipse.paho.mqttsn.gateway.messages.pi;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

/**
 * Gateway household acknowledgement to PI, sent on /gw/v1/household/&lt;householdId&gt;/device/
 * &lt;deviceId&gt;. Its JSON holds the arguments alone: device, device_id, gateway_id,
 * gateway_address, port, result, device_mac_address (the address), household_id and time. The
 * caller sets the publish QoS itself.
 */
public class GwHousehold extends PiMessage {

    private static final String TAG = "GwHousehold";

    private static final String DEVICE_PROV_PORT = "port";
    private static final String DEVICE_PROV_HOUSEHOLD_ID = "household_id";

    public GwHousehold(int deviceType, String deviceId, String gatewayId, int gatewayAddress, int port,
                       String result, String address, String householdId, long time) {
        super(deviceType, deviceId, gatewayId, gatewayAddress, (byte) 0, 0);
        this.topic = String.format(TOPIC_GATEWAY_PROVISION_ACK_NAME, householdId, deviceId);

        try {
            JSONObject message = new JSONObject();
            message.put(DEVICE_PROV_DEVICE, deviceType);
            message.put(DEVICE_PROV_DEVICE_ID, deviceId);
            message.put(DEVICE_PROV_GATEWAY_ID, gatewayId);
            message.put(DEVICE_PROV_GATEWAY_ADDRESS, gatewayAddress);
            message.put(DEVICE_PROV_PORT, port);
            message.put(DEVICE_PROV_RESULT, result);
            message.put(DEVICE_MAC_ADDRESS, address);
            message.put(DEVICE_PROV_HOUSEHOLD_ID, householdId);
            message.put(DEVICE_PROV_TIME, time);

            this.payload = message.toString().getBytes();
        } catch (Exception e) {
            GatewayLogger.log(5, TAG + (": " + e.toString()));
        }
    }
}
