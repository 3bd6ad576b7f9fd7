/*
 * Holds, in one shared instance, three key strings that name endpoint link lists for certificate,
 * gateway configuration and device list lookups.
 */
package com.torvetia.odm.utilities;

import androidx.annotation.NonNull;

public class PanelToolsLinks {
    @NonNull
    private static final PanelToolsLinks instance = new PanelToolsLinks();

    @NonNull
    public final String GET_CERTIFICATE_LINKS = "getclientcertificate_endpoint_links";
    @NonNull
    public final String GET_GATEWAY_CONFIG_LINKS = "getgatewayconfig_endpoint_links";
    @NonNull
    public final String GET_DEVICE_LIST_LINKS = "getdevicelist_endpoint_links";

    public PanelToolsLinks() {
    }

    @NonNull
    public static PanelToolsLinks getInstance() {
        return instance;
    }
}
