package com.torvetia.meter.tdcp.aws;

import android.content.Context;
import android.text.TextUtils;

import com.torvetia.meter.ServerConfigType;

import java.util.Collections;
import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.links.MultilanguageLink;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;

/**
 * The configuration a meter starts with, before the servers send theirs: the command queue's and
 * the heartbeat's periods, and the server links, each a path under the one server address that the
 * setting "server_base_url" (AppPreference) holds.
 */
public class TdcpDefaultConfigJson {

    private static final TdcpDefaultConfigJson instance = new TdcpDefaultConfigJson();

    /**
     * Each link list with its path under the server address.
     */
    private static final String[][] LINKS = {
            {"init_msg_post_links", "plv"},
            {"init_msg_plv_post_links", "plv/device"},
            {"server_get_links", "cmd"},
            {"server_post_links", "ack"},
            {"heartbeat_endpoint_links", "heartbeat"},
            {"server_post_log_links", "eventlog"},
            {"server_post_debug_log_links", "fdl"},
            {"upgrade_endpoint_links", "upgrade"},
            {"compliance_endpoint_links", "compliance"},
            {"privacy_policy_download_links", "privacy"}
    };

    private final MeterSdkParams params = MeterSdkParams.getInstance();

    public static TdcpDefaultConfigJson getInstance() {
        return instance;
    }

    /**
     * True when it failed: no server address is set, or a link could not be stored.
     */
    public boolean loadParams(String tag, Context context, String businessUnit, ServerConfigType serverConfigType,
                              List<String> headers) {
        String base = Utility.getStringPreference(context, "server_base_url", null);
        FDL.d(tag, "loadParams - " + businessUnit + " " + serverConfigType + " server: " + base);
        if (TextUtils.isEmpty(base)) {
            FDL.e(tag, "loadParams - no server_base_url");
            return true;
        }
        if (!base.endsWith("/")) {
            base += "/";
        }
        try {
            for (String[] link : LINKS) {
                LinkUtils.getInstance().saveMultilanguageLinks(context, link[0],
                        Collections.singletonList(new MultilanguageLink("en", true, base + link[1])));
            }
        } catch (Exception e) {
            FDL.e(tag, "Exception", e);
            return true;
        }
        params.putLongPref(context, "heartbeat_interval", 6 * 60 * 60 * 1000L);
        params.putLongPref(context, "cmd_check_initial_period", 60 * 1000L);
        params.putLongPref(context, "cmd_check_normal_period", 60 * 60 * 1000L);
        params.putLongPref(context, "cmd_retry_period", 5 * 60 * 1000L);
        params.putIntPref(context, "cmd_retry_count", 3);
        // Wrong passwords get the retry prompt until the third, which offers reset or enrolment.
        params.putIntPref(context, "max_bad_creds_tries", 3);
        return false;
    }
}
