/*
 * Holds a fixed set of string constants as final fields of one shared instance, which callers
 * reach through getInstance() rather than through static access. Building that instance copies the
 * 24 names in TDCP_PARAMETERS into parameterList. getValue then checks any name against that list
 * and always returns the name it was given. A name not yet in the list is logged through FDL.d and
 * appended, so the shared list only grows and each distinct name is logged once. Several constants
 * hold the same text, so equal strings here do not always mean the same constant.
 */
package nielsen.metersdk.utilities;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

/**
 * Asks tools that recognise the ALL token to suppress every warning across the whole class,
 * including warnings on members added here later.
 */
@SuppressWarnings("ALL")
public class MeterSdkNames {

    /**
     * Log tag passed to FDL.d when getValue appends a name; it is private, so only this class uses
     * it.
     */
    private final String TAG = "NMS:MeterSdkNames";

    /**
     * Every field below is a final instance field, not a static one, so callers read them through
     * getInstance(). Instance field initializers run in textual order before the constructor body,
     * so the arrays further down that list these fields already see their string values.
     */
    public final String METER_STATE = "meter_state";
    public final String METER_STATE_OUTPUT_STRING = "meter_state_output_string";

    /**
     * Some text here is shared with later constants: link also appears as XML_EULA_LINK_ATTR and
     * cmd as XML_ATTR_CMD. Equal strings compare equal, so a stored key cannot show which constant
     * wrote it, and editing one constant does not change its twin.
     */
    public final String XML_TAG_TDCP = "tdcp";
    public final String XML_TAG_SETPARAM = "setParam";
    public final String XML_TAG_PARAM = "param";
    public final String XML_TAG_CMD = "cmd";
    public final String XML_TAG_LINK = "link";
    public final String XML_TAG_STORAGEPERMISSION = "storage";
    public final String XML_TAG_LOCATIONPERMISSION = "location";

    public final String PHONE_PERMISSION = "phone";
    public final String APP_USAGE_ACCESS = "app_usage_access";
    public final String APP_USAGE_PERMITTED = "app_usage_permitted";

    public final String OS= "os";
    public final String ANDROID = "android";
    public final String OS_VERSION = "osVersion";

    /**
     * STATUS and FIND_STATUS both hold status, so a map keyed by either constant reads and writes
     * the same entry.
     */
    public final String STATUS = "status";

    public final String APP_VERSION = "app_version";

    public final String DEVICE_LEVEL = "deviceLevel";
    public final String APP_LEVEL = "appLevel";
    public final String PERMISSION_NAME ="permissionName";

    public final String BLUETOOTH = "bluetooth";
    public final String PUSH_NOTIFICATION = "pushNotification";
    public final String IGNORE_BATTERY_OPTIMIZATION = "ignoreBatteryOptimization";

    public final String BLUETOOTH_SERVICE = "bluetoothService";
    public final String BLUETOOTH_PERMISSION = "bluetoothPermission";

    public final String LOCATION_PERMISSION ="locationPermission";
    public final String LOCATION_PERMISSION_ASKED ="locationPermissionAsked";
    public final String LOCATION_SERVICE = "locationService";
    public final String LOCATION_ACCURACY = "locationAccuracy";
    /**
     * Holds the same location text as XML_TAG_LOCATIONPERMISSION, so the two constants collide as
     * keys.
     */
    public final String LOCATION = "location";
    public final String PRECISE_LOCATION = "preciseLocation";

    public final String LOCATION_PERMISSION_LEVEL = "level";
    public final String LOCATION_PERMISSION_LEVEL_ALWAYS = "always";
    /**
     * Unlike the other level values, this one contains a space, and string matching is exact, so
     * the space must be kept when comparing or storing.
     */
    public final String LOCATION_PERMISSION_LEVEL_WHEN_ACTIVE = "when active";
    public final String LOCATION_PERMISSION_LEVEL_PARTIAL = "partial";
    public final String LOCATION_PERMISSION_LEVEL_PRECISE = "precise";
    public final String LOCATION_PERMISSION_LEVEL_APPROXIMATE = "approximate";
    public final String LOCATION_PERMISSION_LEVEL_DENIED = "denied";
    public final String LOCATION_PERMISSION_SERVICE = "service";

    public final String NOTIFICATIONS_PERMISSION ="notifications_permission";
    public final String NOTIFICATIONS_GLOBAL_PERMISSION ="global_permission";
    public final String NOTIFICATIONS_POST_PERMISSION ="notifications_post_permission";
    public final String NOTIFICATIONS_CHANNELS ="channels";

    public final String SELECTED_METER_ID = "selectedMeterID";
    /**
     * SELECTED_METER_SIGNAL and FIND_SIGNAL both hold signal, and SELECTED_METER_STATE and
     * FIND_STATE both hold state. Each pair is interchangeable as a key.
     */
    public final String SELECTED_METER_SIGNAL = "signal";
    public final String VALUE = "value";
    public final String SELECTED_METER_STATE = "state";

    public final String DEVICE_ADDRESS = "deviceAddress";
    public final String DEVICE_KEY = "deviceKey";
    public final String DEVICE_KEY_TIME = "deviceKeyTime";
    public final String XML_GATEWAY_CONFIG = "gatewayConfig";
    public final String XML_DEVICE_LIST = "deviceList";
    public final String XML_GATEWAY_CERTIFICATE_INFO = "gatewayCertificateInfo";
    public final String GW_HEALTH_GOOD_TIMESTAMP = "gwHealthGoodTimestamp";
    public final String GW_HEALTH_BAD_TIMESTAMP = "gwHealthBadTimestamp";
    public final String GW_HEALTH_STATUS = "gwHealthStatus";

    public final String REASON = "reason";
    public final String SENTFROM = "sentFrom";
    public final String SHOW_DEVICE_LIST = "show_device_list";
    public final String FIND_METER = "find_a_meter";
    public final String FIND_METER_STATE = "findMeterState";
    public final String TIMESTAMP = "timestamp";
    public final String FIND_STATUS = "status";
    public final String FIND_STATE = "state";
    public final String FIND_SIGNAL = "signal";

    public final String XML_TAG_RUNTIMEPERMISSIONS = "runtime_permissions";
    public final String XML_TAG_EMULATOR = "emulator";
    public final String XML_TAG_EMULATOR_JSON = "emulator_json";
    public final String TOTAL_SCORE = "total_score";
    public final String PLAY_INTEGRITY_REQUEST="play_integrity_request";
    public final String VERDICT_APP_LICENSING="verdict_app_licensing";
    public final String VERDICT_APP_RECOGNITION="verdict_app_recognition";
    public final String VERDICT_DEVICE_RECOGNITION="verdict_device_recognition";
    public final String INSTALLER_PACKAGE_NAME="installer_package_name";
    /**
     * Same text as EULA_VERSION further down. EULA_VERSION is one of the TDCP_PARAMETERS seeds, so
     * getValue called with either constant finds a match and does not log.
     */
    public final String XML_TAG_EULASTATUS = "eula_status";
    public final String XML_TAG_EULAVERSION = "eula_version";
    public final String XML_TAG_USAGESTATUS = "usage_status";
    public final String XML_TAG_METERSTATE = "meterState";
    public final String XML_TAG_VPN = "vpn";
    public final String XML_TAG_VPN_TYPE = "vpn_type";
    public final String XML_TAG_CONNECTED = "connected";
    public final String XML_TAG_DISABLED = "disabled";
    public final String XML_TAG_DATAOBJECT = "data_object";
    public final String XML_TAG_DEVICE = "device";
    public final String XML_TAG_STATUSMSG = "status_msg";
    public final String XML_TAG_STATUSCODE = "status_code";
    public final String XML_TAG_ACK = "ack";

    public final String UNABLE_TO_DOWNLOAD_EULA = "unable_to_download_eula";
    public final String XML_PANELISTID = "panelistid";
    public final String XML_MOBILEID = "mobileid";
    public final String XML_DEVICELABEL = "devicelabel";
    public final String XML_DEVICELINK = "devicelink";

    public final String XML_METERED = "metered";

    public final String XML_DEVICES = "devices";
    /**
     * XML_NAME and XML_ATTR_NAME both hold name, so one element name and one attribute name share
     * this text.
     */
    public final String XML_NAME = "name";
    public final String XML_USERNAME = "username";
    public final String XML_PASSWORD = "password";
    public final String XML_HOUSEHOLD_ID = "household_id";
    public final String XML_ACTIVATION_CODE = "activation_code";
    public final String XML_DEVICE_ITEMS = "device_items";
    public final String SELECTED_DEVICE = "selected_mobile_id";
    public final String RESPONSE_CODE = "response_code";
    public final String MESSAGE_ID = "message_id";
    public final String METER_APP_MESSAGE_TYPE = "meter_app_message_type";
    public final String RESOURCE_ID = "resource_id";
    public final String FORCE_STATUS_UPDATE = "force_status_update";

    public final String XML_EULA_ACCEPTED_VERSION = "eulaAcceptedVersion";
    public final String XML_EULA_LINKS = "eula_links";
    public final String XML_PRIVACY_POLICY_LINKS = "privacy_policy_links";
    /**
     * XML_EULA_LINKS_OLD and XML_EULA_LINKS are different strings, so a lookup by one never
     * matches data written under the other.
     */
    public final String XML_EULA_LINKS_OLD = "eulaLinks";
    public final String XML_EULA = "eula";
    public final String XML_EULA_LINK_ATTR = "link";
    /**
     * This holds plain version, not eula_version, so it does not match EULA_VERSION or
     * XML_TAG_EULAVERSION.
     */
    public final String XML_TAG_EULA_VERSION = "version";
    public final String MULTIPAGE = "multipage";

    public final String XML_LANGUAGE_ATTR = "language";
    public final String XML_DEFAULT_ATTR = "default";
    public final String XML_TEXT_ATTR = "text";

    public final String XML_ATTR_NAME = "name";
    public final String XML_ATTR_ID = "id";
    public final String XML_ATTR_CMD = "cmd";
    public final String XML_ATTR_MODE = "mode";
    public final String XML_ATTR_NMID = "nmid";

    public final String LOCALE_AT_INIT_LANGUAGE = "locale_language_at_init";
    public final String LOCALE_AT_INIT_COUNTRY = "locale_country_at_init";

    /**
     * Most keys in this block are seeded through TDCP_PARAMETERS. MAX_DEBUG_LOG_SIZE is not
     * seeded, so the first getValue call with it logs and appends it.
     */
    public final String LOG_DEBUG = "log_debug";
    public final String MAX_DEBUG_LOG_SIZE = "max_debug_log_size";
    public final String HEARTBEAT_INTERVAL = "heartbeat_interval";
    public final String URI_PRIVACY = "uri_privacy";
    public final String FDL_EMAIL_TO = "fdl_email_to";
    public final String POWER_USAGE_INTERVAL = "power_usage_interval";
    public final String STAT_TRAFFIC_PERIOD = "stat_traffic_period";

    /**
     * CMD_CHECK_INITIAL_PERIOD through CMD_RETRY_COUNT are seeded into parameterList.
     * CMD_FIRST_LOG_SENT and CMD_FIRST_START are not, so getValue appends each of them on first
     * use.
     */
    public final String CMD_CHECK_INITIAL_PERIOD = "cmd_check_initial_period";
    public final String CMD_CHECK_NORMAL_PERIOD = "cmd_check_normal_period";
    public final String CMD_RETRY_PERIOD = "cmd_retry_period";
    public final String CMD_RETRY_COUNT = "cmd_retry_count";
    public final String CMD_FIRST_LOG_SENT = "cmd_first_log_sent";
    public final String CMD_FIRST_START = "cmd_first_start";

    public final String NOTIFICATION_RETRY_INTERVAL = "notification_retry_interval";
    public final String NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL = "notification_state_transition_retry_interval";
    public final String NOTIFICATION_SIGN_IN_RETRY_INTERVAL = "notification_sign_in_retry_interval";
    public final String NOTIFICATION_NEW_EULA_RETRY_INTERVAL = "notification_new_eula_retry_interval";
    /**
     * The key text is notification_app_usage_interval, without the word retry, so any lookup must
     * use this constant rather than a string built from the naming pattern.
     */
    public final String NOTIFICATION_APP_USAGE_RETRY_INTERVAL= "notification_app_usage_interval";
    public final String NOTIFICATION_PERMISSIONS_RETRY_INTERVAL= "notification_permissions_retry_interval";
    /**
     * The stored text is notification_vpn_disconnect_retry_interval, which is shorter than the
     * field name. Compare against the value, not a string derived from the name.
     */
    public final String NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INTERVAL= "notification_vpn_disconnect_retry_interval";
    /**
     * This key is in NOTIFICATION_RETRY_INTERVALS but not in TDCP_PARAMETERS, so the first
     * getValue call with it logs and appends it.
     */
    public final String NOTIFICATION_ACCESS_MSG_RETRY_INTERVAL = "notification_access_msg_retry_interval";

    /**
     * Groups all eight notification retry keys so callers can walk them in one loop. The order
     * differs from declaration order: the access message key comes before the VPN key. The array
     * is filled during instance initialization from fields declared above, so no slot is null.
     */
    public final String[] NOTIFICATION_RETRY_INTERVALS = {
            NOTIFICATION_RETRY_INTERVAL,
            NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL,
            NOTIFICATION_SIGN_IN_RETRY_INTERVAL,
            NOTIFICATION_NEW_EULA_RETRY_INTERVAL,
            NOTIFICATION_APP_USAGE_RETRY_INTERVAL,
            NOTIFICATION_PERMISSIONS_RETRY_INTERVAL,
            NOTIFICATION_ACCESS_MSG_RETRY_INTERVAL,
            NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INTERVAL
    };

    /**
     * Not among the TDCP_PARAMETERS seeds, so getValue adds it on first use.
     */
    public final String FDL_MAX_SENDS_PER_DAY = "fdl_max_sends_per_day";

    /**
     * The field name and its value differ; the stored key is activity_tracking_url. That text is
     * seeded, so getValue matches it without logging.
     */
    public final String THRESHOLD_CONFIG_FILE = "activity_tracking_url";

    /**
     * GCM_REG_ID, ADM_REG_ID and CLOUD_MSG_RETRY are all seeded into parameterList by the
     * constructor.
     */
    public final String GCM_REG_ID = "gcm_reg_id";
    public final String ADM_REG_ID = "adm_reg_id";
    public final String CLOUD_MSG_RETRY = "cloud_msg_retry";

    /**
     * Shares its text with XML_TAG_EULAVERSION and is one of the seeds in TDCP_PARAMETERS.
     */
    public final String EULA_VERSION = "eula_version";

    public final String VPN_PROXY = "proxy";
    public final String VPN_IPV4 = "IPv4";
    public final String VPN_IPV6 = "IPv6";
    public final String VPN_CONFIG = "config";
    public final String INTERFACE_NAME = "interface_name";
    public final String TYPE_NAME= "type_name";
    public final String IPV4_ip = "ipv4_ip";
    public final String IPV6_ip = "ipv6_ip";
    public final String DEVICE_NOT_EXCLUDED = "device_not_excluded";
    public final String REQUIRES_RESTART = "requires_restart";
    public final String PRIVATE_DNS = "private_dns";

    public final String IPV4_route = "ipv4_route";
    public final String IPV6_route = "ipv6_route";
    public final String IPV4_dns = "ipv4_dns";
    public final String IPV6_dns = "ipv6_dns";

    public final String LOGIN_VIEW = "login";
    public final String MAIN_VIEW = "main";
    public final String RESET_VIEW_RESULT = "reset_view_result";
    /**
     * Resolves to login, the same text as LOGIN_VIEW and the LOGIN milestone, so a stored default
     * cannot be told apart from an explicit login value.
     */
    public final String RESET_VIEW_RESULT_DEFAULT = LOGIN_VIEW;

    public final String PERIODIC = "periodic";
    public final String PERIODIC_DAILY = "periodic_daily";

    public final String APP_AUDIT_METER_INTERVAL = "app_audit_meter_interval";
    public final String ENV_STATS_METER_INTERVAL = "env_stats_meter_interval";
    public final String ACTIVE_CONN_METER_INTERVAL = "active_conn_meter_interval";
    public final String SIM_NETWORK_METER_INTERVAL = "sim_network_meter_interval";
    public final String APP_OD_METER_INTERVAL = "app_od_meter_interval";
    public final String APP_STATUS_METER_INTERVAL = "app_status_meter_interval";
    public final String DATA_USAGE_METER_INTERVAL = "data_usage_meter_interval";
    public final String DATA_USAGE_APP_METER_INTERVAL = "data_usage_app_meter_interval";
    public final String CALL_SMS_METER_INTERVAL = "call_sms_meter_interval";
    public final String CAMERA_METER_INTERVAL = "camera_meter_interval";
    public final String DEVICE_INFO_METER_INTERVAL = "device_info_meter_interval";
    public final String WEB_USAGE_METER_INTERVAL = "web_usage_meter_interval";

    // Reset VPN
    public final String APP_RESET_VPN_INTERVAL = "app_reset_vpn_interval";
    public final String APP_RESET_VPN_ENABLE = "app_reset_vpn_enable";

    // APP command change
    public final String NOTIFICATIONS_ACCESS_PERMISSION = "notifications_access_permission";
    public final String APP_USAGE_PERMISSION = "app_usage_permission";

    //mandatory permissions parameters
    public final String IS_APP_USAGE_PERMISSION_MANDATORY = "is_app_usage_permission_mandatory";
    public final String IS_NOTIFICATION_PERMISSION_MANDATORY = "is_notification_permission_mandatory";
    public final String IS_LOCATION_PERMISSION_MANDATORY = "is_location_permission_mandatory";
    public final String IS_VPN_PERMISSION_MANDATORY = "is_vpn_permission_mandatory";

    //feature flags parameters
    public final String FEATURE_FLAG_APP_USAGE = "feature_flag_app_usage";
    public final String FEATURE_FLAG_PERMISSION_NOTIFICATION = "feature_flag_permission_notification";
    public final String FEATURE_FLAG_VPN = "feature_flag_vpn";


    /**
     * Prefix for the message getValue logs when it appends a name. For example, passing custom_x
     * logs TDCP Parameter Add Value: custom_x.
     */
    private final String TDCP_PARAMETER_ADD_VALUE = "TDCP Parameter Add Value: ";

    public final String CONFIG_HAS_CHANGED = "configHasChanged";

    /**
     * Both location flags are the last two seeds in TDCP_PARAMETERS, at indexes 22 and 23 of the
     * starting list.
     */
    public final String LOC_INFO_ENABLED = "loc_info_enabled";
    public final String WIFI_LOC_INFO_ENABLED = "wifi_loc_info_enabled";

    /**
     * The stored key is just last_heartbeat. Code that reads this setting by raw text must use
     * that value, not the field name.
     */
    public final String LAST_HEARTBEAT_MINUS_TIME_OF_HEARTBEAT = "last_heartbeat";
    public final String LAST_SYNC_TIME = "last_sync_time";
    public final String LAST_SYNC_TIME_AS_LONG = "last_sync_time_as_long";

    public final String APP_USAGE_ACCEPTED_AT_INITIAL_SETUP = "app_usage_accepted_at_initial_setup";
    public final String NOTIFICATION_ACCESS_ACCEPTED_AT_INITIAL_SETUP ="notification_access_accepted_at_initial_setup";
    public final String VPN_ACCEPTED_AT_INITIAL_SETUP ="vpn_accepted_at_initial_setup";
    public final String CONGRATS_MSG_ACCEPTED_AT_INITIAL_SETUP ="congrats_msg_accepted_at_initial_setup";
    public final String APP_LAUNCH_AT_INITIAL_SETUP= "app_launch_at_initial_setup";

    public final String DISABLE_VPN_EXTERNAL_CONNECTION_REQUEST = "disable_vpn_external_connection_request";
    public final String VPN_CLASS = "vpn_class";
    public final String VPN_DNS_CLASS = "vpn_dns_class";
    public final String GET_COUNTRY_ISO_BASE_URL = "get_country_ISO";

    public final String DISABLE_MEDIA_MEASUREMENT_ALL_HISTORY_DATA_SENDING = "disable_media_measurement_all_history_data_sending";
    /**
     * The value ends in storing, not sending, so matching must use this exact string.
     */
    public final String DISABLE_MEDIA_MEASUREMENT_UNUSED_HISTORY_DATA_SENDING = "disable_media_measurement_unused_history_data_storing";
    public final String DISABLE_MEDIA_MEASUREMENT_FOR_PACKAGES_THAT_ARE_NOT_CONFIGURED = "disable_media_measurement_for_packages_that_are_not_configured";
    public final String DISABLE_MEDIA_MEASUREMENT_SENDING_WITH_DURATION_LESS_THAN = "disable_media_measurement_sending_with_duration_less_than";
    public final String DISABLE_MEDIA_MEASUREMENT_SENDING_WITH_DURATION_MORE_THAN = "disable_media_measurement_sending_with_duration_more_than";
    public final String DISABLE_SENSOR_DATA_SENDING = "disable_sensor_data_sending";
    public final String DISABLE_SENSOR_USER_DETECTION = "disable_sensor_user_detection";
    public final String DISABLE_SENSOR_FRAUD_DETECTION = "disable_sensor_fraud_detection";

    public final String NORMAL_NOTIFICATION_EVENT_METER_PROCESSOR = "normal_notification_event_meter_processor";
    public final String LEGACY_NOTIFICATION_EVENT_METER_PROCESSOR = "legacy_notification_event_meter_processor";

    /**
     * Unlike the snake-case keys around it, this value is uppercase. String comparison is
     * case-sensitive, so a lowercase spelling would not match.
     */
    public final String APP_CLONE_DETECTED = "APP_CLONE_DETECTED";
    public final String CLONE_PACKAGE = "clone_package";

    public final String DIAGNOSTIC_MODE = "diagnostic_mode";
    public final String DIAGNOSTIC_MODE_DURATION = "diagnostic_mode_duration";
    public final String DIAGNOSTIC_MODE_START_TIME = "diagnostic_mode_start_time";

    public final String LAST_PUSH_NOTIFICATION_ID = "last_push_notification_id";

    public final String USER_SELECTED_MARKET = "user_selected_market";

    public final String LAST_FOREGROUND_TIME_AS_LONG = "last_foreground_time_as_long";

    public final String COMPLIANCE_PROMPTS = "compliance_prompts";
    public final String WIFI_OVER_CELLULAR_ENABLED = "wifi_over_cellular_enabled";
    public final String MAX_WAIT_INTERVAL_FOR_WIFI_NETWORK = "max_wait_interval_for_wifi_network";
    public final String NO_NETWORK_AVAILABLE = "no_network_available";

    public final String ACTION_NEEDED_NOTIFICATION_ENABLED =  "action_needed_notification_enabled";
    public final String SIGN_IN_NOTIFICATION_ENABLED = "sign_in_notification_enabled";
    public final String NEW_EULA_NOTIFICATION_ENABLED = "new_eula_notification_enabled";
    public final String APP_USAGE_NOTIFICATION_ENABLED = "app_usage_notification_enabled";
    public final String PERMISSIONS_NOTIFICATION_ENABLED = "permissions_notification_enabled";
    public final String NOTIFICATION_ACCESS_NOTIFICATION_ENABLED = "notification_access_notification_enabled";
    public final String VPN_DISCONNECT_NOTIFICATION_ENABLED ="vpn_disconnect_notification_enabled";

    public final String REQUEST_RUNTIME_NOTIFICATION_EMM = "request_runtime_notification_emm";
    public final String REQUEST_RUNTIME_NOTIFICATION_ITAM = "request_runtime_notification_itam";
    public final String ARE_NOTIFICATIONS_ENABLED = "are_notifications_enabled";

    public final String EVENTLOG_RETRY_INTERVAL = "eventlog_retry_interval";

    public final String GATEWAY_IS_ENABLED = "gateway_is_enabled";
    public final String GATEWAY_INITIALIZED = "gateway_initialized";
    public final String GATEWAY_ID = "gatewayId";

    public final String APP_LOGIN_STATE = "app_login_state";
    public final String GENERIC_PRIVACY_URL = "generic_privacy_url";

    public final String BT_LOCATION_PERMISSIONS_CHECK_INTERVAL = "bt_location_permissions_check_interval";
    public final String BT_LOCATION_PERMISSIONS_NOTIFICATION_CADENCE = "bt_location_permissions_notification_cadence";

    public final String APP_CONFIG_PROCESSED = "appConfigProcessed";

    public final String INIT_BRIDGE_PROCESSED = "init_bridge_processed";

    /**
     * Uppercase NO; equals() checks against it are case-sensitive, so no or No would not match.
     */
    public final String NO = "NO";


    // Milestones
    public final String ENTER_FOREGROUND = "enter_foreground";
    /**
     * Same text as LOGIN_VIEW and RESET_VIEW_RESULT_DEFAULT, so this milestone name collides with
     * those view values wherever they share a key space.
     */
    public final String LOGIN = "login";
    public final String APP_LAUNCH = "app_launch";
    public final String ACCEPT_EULA = "accept_eula";
    public final String SENDING_FDL = "sending_fdl";
    public final String COMPANION_MODE = "companion_mode";
    public final String VPN_PERMISSION = "vpn_permission";
    public final String NLS_PERMISSION = "nls_permission";
    public final String APP_USAGE = "app_usage";
    public final String EULA_ONE = "eula_one";
    public final String EULA_TWO = "eula_two";
    public final String DEVICE_SELECTION = "device_selection";
    /**
     * Written in camelCase, while most milestone names above use underscores; matching uses the
     * text exactly as written.
     */
    public final String IS_EULA_TWO_AVAILABLE = "isEulaTwoAvailable";

    public final String ON_BOARDING_BLUETOOTH = "onBoardingBluetooth";
    public final String ON_BOARDING_SERVICE_BLUETOOTH = "onBoardingServiceBluetooth";
    public final String ON_BOARDING_LOCATION = "onBoardingLocation";
    public final String ON_BOARDING_POST_NOTIFICATION= "onBoardingPostNotification";
    public final String ON_BOARDING_IGNORE_BATTERY_OPT = "onBoardingIgnoreBatteryOpt";
    public final String BUSINESS_UNIT = "businessunit";
    public final String DNS_VPN_METER = "dns_vpn_meter";
    public final String ONBOARDING_HEARTBEAT = "onboarding_heartbeat";
    public final String HOMEPAGE_LOADED = "homepage_loaded";


    public final String PUBLIC_KEY1 = "sha256/srORWxHE2MCWI8W2p/n6Anc568j3yagPYw30bCwdVPg=";
    public final String PUBLIC_KEY5 = "sha256/zG0RJIrt0+Z2kWNWLH0EfF0dPmGtybJltuo9InOX3eE=";
    public final String PUBLIC_KEY2 = "sha256/DxH4tt40L+eduF6szpY6TONlxhZhBd+pJ9wbHlQ2fuw=";
    public final String PUBLIC_KEY3 = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=";
    public final String PUBLIC_KEY4 = "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=";



    /**
     * The 24 seed names that the constructor copies into parameterList, starting with
     * HEARTBEAT_INTERVAL and ending with WIFI_LOC_INFO_ENABLED. It is public and not final, but
     * the constructor has already copied the references into a separate list. Reassigning this
     * array or replacing its elements later therefore has no effect on parameterList. Names
     * missing from this array are still accepted by getValue, which appends them on first use.
     */
    public String TDCP_PARAMETERS[] = {
            HEARTBEAT_INTERVAL,
            LOG_DEBUG,
            URI_PRIVACY,
            FDL_EMAIL_TO,
            POWER_USAGE_INTERVAL,
            STAT_TRAFFIC_PERIOD,
            CMD_CHECK_INITIAL_PERIOD,
            CMD_CHECK_NORMAL_PERIOD,
            CMD_RETRY_PERIOD,
            CMD_RETRY_COUNT,
            NOTIFICATION_RETRY_INTERVAL,
            NOTIFICATION_NEW_EULA_RETRY_INTERVAL,
            NOTIFICATION_APP_USAGE_RETRY_INTERVAL,
            NOTIFICATION_PERMISSIONS_RETRY_INTERVAL,
            NOTIFICATION_SIGN_IN_RETRY_INTERVAL,
            NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL,
            NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INTERVAL,
            THRESHOLD_CONFIG_FILE,
            GCM_REG_ID,
            ADM_REG_ID,
            CLOUD_MSG_RETRY,
            EULA_VERSION,

            LOC_INFO_ENABLED,
            WIFI_LOC_INFO_ENABLED
    };

    /**
     * Returns the one instance created when the class initializes. Every call returns the same
     * object, so all callers share one parameterList and see each other's additions.
     */
    public static MeterSdkNames getInstance() {
        return mInstance;
    }

    /**
     * Built during static initialization of the class. The JVM runs that initialization once,
     * under its own lock, so the constructor runs only once even if several threads call
     * getInstance first.
     */
    private static final MeterSdkNames mInstance = new MeterSdkNames();
    /**
     * Private, so mInstance is the only instance. The instance field initializers, including
     * TDCP_PARAMETERS, have already run before this body executes, so the array is full here.
     * parameterList is declared below the constructor but is a final field, so it must be assigned
     * exactly once, here.
     */
    private MeterSdkNames() {
        parameterList = new ArrayList<>();
        // Copies the seeds in array order, one reference per slot. Afterwards parameterList holds
        // 24 entries, with HEARTBEAT_INTERVAL at index 0 and WIFI_LOC_INFO_ENABLED at index 23.
        for (int i = 0, length = TDCP_PARAMETERS.length; i < length; i++) {
            parameterList.add(TDCP_PARAMETERS[i]);
        }
    }

    /**
     * The known parameter names. It starts as the 24 seeds and is grown by getValue, which never
     * removes an entry. It is public and mutable, so other callers can also read or change this
     * same list.
     */
    public final List<String> parameterList;

    /**
     * Returns its argument unchanged in every case; the real effect is recording new names. It
     * scans parameterList from the start and returns on the first match; otherwise it logs the
     * name and appends it. For example, heartbeat_interval matches at index 0 and returns without
     * logging. custom_x scans all 24 entries, is logged and appended at index 24, and a second
     * call then matches it there. A null argument throws NullPointerException at compareTo,
     * because the list always holds at least the seeds.
     */
    public String getValue(String parameter) {
        // The size is read once before the loop. compareTo returning 0 means the strings are equal
        // character for character, so matching is exact and case-sensitive.
        for (int i = 0, size = parameterList.size(); i < size; i++) {
            if (parameter.compareTo(parameterList.get(i)) == 0) {
                return parameter;
            }
        }

        // Logged only the first time a name is seen, because the append below makes every later
        // call for that name match in the loop.
        FDL.d(TAG, TDCP_PARAMETER_ADD_VALUE + parameter);

        // The list grows by one for each new name, and getValue never removes one, so duplicates
        // are not stored: a repeated name matches its earlier entry instead.
        parameterList.add(parameter);
        return parameter;
    }
}
