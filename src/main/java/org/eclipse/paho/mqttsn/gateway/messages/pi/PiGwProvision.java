package org.eclipse.paho.mqttsn.gateway.messages.pi;

/**
 * PI's provisioning verdict, received on /pi/gw/v1/provision/&lt;gatewayId&gt;. Nothing in this
 * code says which "result" value PI sends for an authorized node; 1 is taken as authorized (as a
 * flag of 1 means ack in MQCP), any other value or a missing result as denied.
 */
public class PiGwProvision extends PiMessage {

    private static final int RESULT_AUTHORIZED = 1;

    /**
     * @throws Exception if the payload is null or not JSON
     */
    public PiGwProvision(byte[] payload) throws Exception {
        super(payload);
        this.payload = payload;
    }

    public boolean isAuthorized() {
        return result == RESULT_AUTHORIZED;
    }
}
