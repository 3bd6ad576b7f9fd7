/*
 * Maps a JSON settings payload onto one immutable Kotlin object through Gson, with each property
 * tied to its wire key by SerializedName. Feature switches arrive as Booleans, the exclusion list
 * as plain strings, and the many link groups as lists of Endpoint. Most interval, count and
 * threshold values are held as Strings, so any numeric parsing is left to whoever reads them.
 * Since the class has no behaviour of its own, changing the expected payload means editing only
 * these annotations and types.
 */
package com.torvetia.odm.companion.ui.web.model

import com.google.gson.annotations.SerializedName

/**
 * Wire keys are matched exactly and case-sensitively, and their mixed styles such as exclusionList
 * or feature_flag_eventLog must stay as written; renaming a property like echoAPI leaves its key
 * nca_echo_endpoint unchanged. Gson turns a JSON number or boolean into text for a String
 * property, so heartbeat_interval 300 becomes "300" and gateway_is_enabled true becomes "true".
 * Because no property has a default, Gson builds the object without running the constructor, so a
 * missing key leaves that non-null property null at runtime.
 */
data class SetParam(
    @SerializedName("complete_log_file_protection")
    val completeLogFileProtection: Boolean,
    @SerializedName("exclusionList")
    val exclusionList: List<String>,
    @SerializedName("fdl_email_to")
    val fdlEmailTo: String,
    @SerializedName("feature_flag_eventLog")
    val featureFlagEventLog: Boolean,
    @SerializedName("feature_flag_fdl")
    val featureFlagFdl: Boolean,
    @SerializedName("feature_flag_gateway")
    val featureFlagGateway: Boolean,
    @SerializedName("feature_flag_heartbeat")
    val featureFlagHeartbeat: Boolean,
    @SerializedName("feature_flag_vpn")
    val featureFlagVpn: Boolean,
    @SerializedName("gateway_is_enabled")
    val gatewayIsEnabled: String,
    @SerializedName("heartbeat_interval")
    val heartbeatInterval: String,
    @SerializedName("heartbeat_interval_cellular")
    val heartbeatIntervalCellular: String,
    @SerializedName("meter")
    val meter: String,
    @SerializedName("min_delay_for_vpn_log_timer")
    val minDelayForVpnLogTimer: String,
    @SerializedName("notifications_archive_interval_in_days")
    val notificationsArchiveIntervalInDays: String,
    @SerializedName("number_of_vpn_logs_threshold")
    val numberOfVpnLogsThreshold: String,
    @SerializedName("periodic")
    val periodic: String,
    @SerializedName("time_interval_to_write_vpn_logs")
    val timeIntervalToWriteVpnLogs: String,
    @SerializedName("upgrade_retry_interval")
    val upgradeRetryInterval: String,
    @SerializedName("uploads_fail_count")
    val uploadsFailCount: String,
    @SerializedName("vpn_periodic_cellular")
    val vpnPeriodicCellular: String,
    @SerializedName("feedback_form_links")
    val feedbackFormLinks: List<Endpoint>,
    @SerializedName("feedback_links")
    val feedbackLinks: List<Endpoint>,
    @SerializedName("feedback_submit_links")
    val feedbackSubmitLinks: List<Endpoint>,
    @SerializedName("get_tokens_endpoint_links")
    val getTokensEndpointLinks: List<Endpoint>,
    @SerializedName("nca_app_base_endpoint")
    val ncaAppBaseEndpoint: List<Endpoint>,
    @SerializedName("nca_echo_endpoint")
    val echoAPI: List<Endpoint>,
    @SerializedName("compliance_endpoint_links")
    val complianceEndpointLinks: List<Endpoint>,
    @SerializedName("nca_clientcertificate_endpoint")
    val ncaClientcertificateEndpoint: List<Endpoint>,
    @SerializedName("nca_refreshtoken_endpoint")
    val ncaRefreshTokenEndpoint: List<Endpoint>,
    @SerializedName("heartbeat_endpoint_links")
    val heartbeatEndpointLinks: List<Endpoint>,
    @SerializedName("server_get_links")
    val serverGetLinks: List<Endpoint>,
    @SerializedName("server_post_links")
    val serverPostLinks: List<Endpoint>,
    @SerializedName("server_post_log_links")
    val serverPostLogLinks: List<Endpoint>,
    @SerializedName("server_post_debug_log_links")
    val serverPostDebugLogLinks: List<Endpoint>,
    @SerializedName("upgrade_endpoint_links")
    val upgradeEndpointLinks: List<Endpoint>,
    @SerializedName("validate_tokens_endpoint_links")
    val validateTokensEndpointLinks: List<Endpoint>
)
