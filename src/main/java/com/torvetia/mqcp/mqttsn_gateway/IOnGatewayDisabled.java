package com.torvetia.mqcp.mqttsn_gateway;

/**
 * Implemented by a screen that reacts when the gateway is disabled (see
 * {@link GatewayAdapter#ACTION_GATEWAY_DISABLED}).
 */
public interface IOnGatewayDisabled {

    /**
     * Called on the main thread when the gateway is not enabled or has just been disabled.
     */
    void onGatewayDisabled();
}
