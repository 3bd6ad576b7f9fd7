package com.torvetia.mqcp.mqttsn_gateway;

/**
 * The gateway's string holder; the application keeps its instance.
 */
public class GatewayStrings {
    private static final GatewayStrings instance = new GatewayStrings();

    public static GatewayStrings getInstance() {
        return instance;
    }

    private GatewayStrings() {
    }
}
