/*
 * Holds the string keys, intent actions, identifiers and numeric settings that the meter SDK
 * shares. Some are static constants read through the class; others are instance constants read
 * through the one object that getInstance returns. That object is built once while the class
 * initializes. Its constructor fills two lookup arrays indexed by the meter ids in the nested
 * Config class: one with in-use interval key names, and one with default interval names taken from
 * MeterSdkNames. Callers index either array with a Config meter id to find which key holds that
 * meter's interval.
 */
package nielsen.metersdk.utilities;

import java.util.Objects;

public class MeterSdkConstants {

    /**
     * Fields declared without static, like this one, exist on the object, so code must read them
     * as getInstance().PACKAGE rather than through the class name; the static fields in this class
     * need no instance.
     */
    public final String PACKAGE = "package";
    public final String PANELIST_ID_STORED_USERNAME = "last_enetered_username";
    public final String PANELIST_ID_STORED_PASSWORD = "last_entered_password";
    public final String STORED_HOUSEHOLD_ID = "last_entered_household_id";
    public final String STORED_ACTIVATION_CODE = "last_entered_activation_code";
    public static final String DUAL_SIM_CLASS = "dual_sim_class";
    public final String DEVICE_NAMES = "device_names";
    public final String MOBILE_IDS = "mobile_ids";
    public final String DEVICE_LINKS = "device_links";
    public final String SELECTED_DEVICE_NAME = "selected_device_name";
    public final String TEST_UI= "test_ui";
    public final String EXTRA_UNINSTALL = "uninstall";
    /**
     * Has no initializer here and is assigned in the static block, so it is not a compile-time
     * constant: reads of it are not inlined into callers and instead go through initialization of
     * this class.
     */
    public static final String POSTING_URL;
    public static final String OS_PREFIX="Android-OS-";
    public static final String ITAM_DEVICE_ID= "device_id";
    public static final String ITAM_HOUSE_HOLD_ID= "household_id";
    public final String WEB_ID = "web_id";
    public final String WEB_ID_POSTED = "web_id_posted";
    public final String WEB_ID_CREATED = "web_id_created";
    public final int MSG_CHECK_NUID = -45834;
    /**
     * Created eagerly during class initialization, before the static block below runs.
     * Constant-valued instance fields and the two arrays are set in field order before the
     * constructor body, so the constructor can use them. A static field assigned only in the
     * static block, such as POSTING_URL, would still be null if the constructor read it.
     */
    private static final MeterSdkConstants instance = new MeterSdkConstants();

    static {
        // Makes class initialization call CommonStrings.getInstance(). If that returns null,
        // requireNonNull throws NullPointerException, initialization of this class fails, the
        // first use gets ExceptionInInitializerError and later uses get NoClassDefFoundError.
        Objects.requireNonNull(CommonStrings.getInstance());
        POSTING_URL = "";
    }

    public static final String LAST_POSTING = "last_posting";
    public final int NUM_OF_RETRIES = 10;
    public static final String POSTING_ACTION = "nielsen.metersdk.POSTING_INTENT";
    public static final String COLLECTION_ACTION = "nielsen.metersdk.COLLECTION_INTENT";
    public static final String MARKET_PLAY_STORE_URI ="market://details?id=";
    public static final String PLAY_STORE_URI ="https://play.google.com/store/apps/details?id=";
    public final String PERIODIC_MAX_DB_SIZE = "periodic_max_db_size";
    public final String PERIODIC_MAX_SINCE_METER_ON_CREATE = "periodic_max_since_meter_on_create";
    public final String PERIODIC_TOTAL_SINCE_METER_ON_CREATE = "periodic_total_since_meter_on_create";
    public final String CMD_CHECK_MAX_SINCE_METER_ON_CREATE = "cmd_check_max_since_meter_on_create";
    public final String CMD_CHECK_TOTAL_SINCE_METER_ON_CREATE = "cmd_check_total_since_meter_on_create";
    public final String NOT_FIRST_COLLECTION_ATTEMPT = "not_first_collection_attempt";
    public final String LAST_COLLECTION_ATTEMPT = "last_collection_attempt";
    public final String LAST_COLLECTION_ATTEMPT_ELPS = "last_collection_attempt_elps";
    public final String LAST_CMD_CHECK_ATTEMPT = "last_cmd_check_attempt";

    /**
     * Distinct values 0 through 3, so a single int can name one of the four location permission
     * request modes.
     */
    public static final int REQUEST_LOCATION_PERMISSION_MODE_BASIC = 0;
    public static final int REQUEST_LOCATION_PERMISSION_MODE_BACKGROUND = 1;
    public static final int REQUEST_LOCATION_PERMISSION_MODE_BASIC_OR_BACKGROUND = 2;
    public static final int REQUEST_LOCATION_PERMISSION_MODE_BASIC_AND_BACKGROUND = 3;

    //Vpn Agent related constants.
    public static final String VPN_CONFIGURE_ACTIVITY = "vpn_configure_activity";
    public static final String LOCATION_STRING_SETTINGS = "location_string_settings";
    public static final String LOCATION_APP_SETTINGS = "location_app_settings";
    public static final String LOCATION_GLOBAL_SETTINGS = "location_global_settings";
    public static final String APP_PERMISSION = "app_permission";
    public static final String VPN_TITLE = "vpn_title";
    public static final String PERMISSION_NOTIFICATION = "permission_notification";

    public static final String COMPANION_MODE = "companion_mode";
    public static final String APP_CONFIG = "app_config";
    public static final String VPN_STATUS_ENABLED = "vpn_status_enabled";
    public static final String VPN_LAST_CAN_START = "vpn_last_can_start";
    public static final String VPN_STATUS_CONNECTED = "vpn_status_connected";
    public static final String VPN_CONNECTED_SINCE_LAST_DISCONNECTION_EXTERNAL = "vpn_connected_since_last_disconnection_external";
    public static final String VPN_STATUS_LAST_DISCONNECTION_REASON_EXTERNAL = "vpn_status_is_last_disconnection_external";
    public static final String VPN_STATUS_LAST_DISCONNECTION_REASON_EXTERNAL_PACKAGE = "vpn_status_is_last_disconnection_external_package";
    public static final String VPN_STATUS_IPV4_ENABLED = "vpn_status_ipv4_enabled";
    public static final String VPN_STATUS_IPV6_ENABLED = "vpn_status_ipv6_enabled";
    public static final String VPN_STATUS_IPVX_TYPE = "vpn_static_ipvx_type";

    public static final int PERMISSION_DIALOG_DISMISS_THRESHOLD_MS = 300;

    public static MeterSdkConstants getInstance() {
        return instance;
    }

    public static final String COMPLIANCE_URL = "compliance_url";
    public static final String FDL_URL = "fdl_url";
    public static final String HEARTBEAT_URL = "heartbeat_url";
    public static final String GATEWAY_CONFIGURATION = "gateway_configuration";
    public static final String STOP_METERS = "stop_meters";
    public static final String STOP_UPLOADS = "stop_uploads";

    public static final String VPN_STATUS_PROXY_ENABLED = "vpn_status_proxy_enabled";

    public static final String REQUEST_FOR_USER_REVIEW = "request_for_user_review";
    public static final String USER_REVIEW_ENABLED = "user_review_enabled";
    public static final String REWARD_POINTS_DATETIME = "reward_pointsDatetime";
    public static final String REWARD_POINTS = "reward_points";
    public static final String TOKEN_POINTS = "token_points";

    public static final String REQUEST_FOR_USER_REVIEW_EVENT = "UserActionOnReviewRating";
    public static final String FIREBASE_ACTION_YES = "YES";
    public static final String FIREBASE_ACTION_NO = "NO";
    public static final String FIREBASE_ACTION_ASK_ME_LATER = "Ask Me Later";

    // Following actions should be set for Review & Rate event, 'Back' when user presses back button
    // or 'Close' when user key Cross button, 'No Thanks' if user don't want to rate
    public static final String FIREBASE_ACTION_BACK = "Back";
    public static final String FIREBASE_ACTION_CLOSE = "Close";
    public static final String FIREBASE_ACTION_NO_THANKS = "No Thanks";
    public static final String FIREBASE_ACTION_REVIEW_CLOSE = "Close Review";
    public static final String FIREBASE_ACTION_CONTACT_US = "Contact Us";
    public static final String FIREBASE_ACTION_WRITE_REVIEW = "Write a review";

    public static final int HOURLY_ID = 9001; //uniquely identifies the hourly alarm
    public static final int POSTING_ID = 9002; //uniquely identifies the posting alarm
    public static final String UNINSTALL_TIME = "uninstall_time";

    public static final String LAST_LOGIN_AT = "last_login_at";

    public final String LAST_DAILY_PERIODIC = "last_daily_periodic";
    /**
     * Length 21 gives valid indices 0 to 20, so indexing with a Config id of 21 or 22
     * (METER_STATE_METER, EVENT_LOG_DAILY) throws ArrayIndexOutOfBoundsException. The constructor
     * writes only the eight slots 3, 4, 5, 6, 8, 11, 13 and 15. Every other slot stays null, so
     * callers must handle null for ids that have no interval key.
     */
    public final String[] METER_ID_AS_INDEX_TO_PARAM_NAME =
            new String[21];
    /**
     * Parallel to the array above, with the same length and the same eight filled slots, but
     * holding default interval names from MeterSdkNames. For example, index 15 (ENV_STATS_METER)
     * gives meterSdkNames.ENV_STATS_METER_INTERVAL here and "env_stats_meter_in_use_interval" in
     * the other array.
     */
    public final String[] METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME =
            new String[21];

    public static final String NOTIFY_ACTION_PERMISSION = "APP_PERMISSIONS";

    public static final String STATUS_COMPLETE = "COMPLETE";
    public static final String STATUS_FAIL = "FAIL";
    public static final String STATUS_PROCESSING = "PROCESSING";

    public static final String SIM_SUPPORTED_COUNT = "sim_supported_count";
    public static final String SIM_ID = "sim_id";
    public static final String SIM_VARIANT = "sim_variant";
    public static final String SIM_OPERATOR_1 = "sim_operator_1";
    public static final String SIM_OPERATOR_2 = "sim_operator_2";
    public static final String SIM_SLOT_NAME_1 = "sim_slot_name_1";
    public static final String SIM_SLOT_NAME_2 = "sim_slot_name_2";
    public static final String SIM_SLOT_NUMBER_1 = "sim_slot_number_1";
    public static final String SIM_SLOT_NUMBER_2 = "sim_slot_number_2";
    public static final String NETWORK_OPERATOR_1 = "network_operator_1";
    public static final String NETWORK_OPERATOR_2 = "network_operator_2";
    public static final String OPERATOR_NAME = "operator_name";
    public static final String NETWORK_INTERFACE = "network_interface";
    public static final String APN = "apn";
    public static final String TYPE = "type";
    public static final String SUB_TYPE = "sub_type";

    public static final String IP = "ip";

    // Device detail keys
    public static final String ANDROID_ID = "android_id";
    public static final String ARE_NOTIFICATIONS_ENABLED = "are_notifications_enabled";
    public static final String BRAND = "brand";
    public static final String BUILD_NUMBER = "build_number";
    public static final String BUILD_TIME = "build_time";
    public static final String COUNTRY_ID = "countryid";
    public static final String CURRENT_PANELIST_ID = "current_panelist_id";
    public static final String DEVICE_LABEL = "devicelabel";
    public static final String HARDWARE = "hardware";
    public static final String HARDWARE_ID = "hardware_id";
    public static final String HEADERS_NCA = "headers_nca";
    /**
     * Same string as ITAM_HOUSE_HOLD_ID, so both names address the same entry in any map or store
     * keyed by these strings.
     */
    public static final String HOUSEHOLD_ID = "household_id";
    public static final String IS_REGISTERED = "is_registered";
    public static final String IS_ROOTED = "is_rooted";
    public static final String LOCALE = "locale";
    public static final String MANUFACTURER = "manufacturer";
    public static final String METER_VERSION = "meter_version";
    public static final String MOBILE_ID = "mobile_id";
    public static final String MODEL = "model";
    public static final String MSID = "msid";
    public static final String OS = "os";
    public static final String PANELIST_ID = "panelist_id";
    public static final String PRODUCT = "product";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String SUPPORTED_ABIS = "supportedAbis";

    /**
     * A fixed order of fifteen keys, from HARDWARE_ID first to IS_ROOTED last, built from the
     * compile-time constants above, so it is complete once the class finishes initializing. It
     * leaves out several device detail keys declared above, such as BRAND, HARDWARE, PRODUCT and
     * HOUSEHOLD_ID, so code iterating it never sees those.
     */
    public static final String[] DEVICE_DETAILS = {HARDWARE_ID, MANUFACTURER, MODEL, OS, MSID,
            METER_VERSION, PANELIST_ID, UNINSTALL_TIME, LOCALE, ANDROID_ID, SERIAL_NUMBER, MOBILE_ID,
            BUILD_NUMBER, BUILD_TIME, IS_ROOTED};

    public final String ENV_STATS_METER_IN_USE_INTERVAL = "env_stats_meter_in_use_interval";
    public final String ACTIVE_CONN_METER_IN_USE_INTERVAL = "active_conn_meter_in_use_interval";
    public final String SIM_NETWORK_METER_IN_USE_INTERVAL = "sim_network_meter_in_use_interval";
    public final String APP_OD_METER_IN_USE_INTERVAL = "app_od_meter_in_use_interval";
    public final String APP_STATUS_METER_IN_USE_INTERVAL = "app_status_meter_in_use_interval";
    public final String DATA_USAGE_METER_IN_USE_INTERVAL = "data_usage_meter_in_use_interval";
    public final String DATA_USAGE_APP_METER_IN_USE_INTERVAL = "data_usage_app_meter_in_use_interval";
    public final String DEVICE_INFO_METER_IN_USE_INTERVAL = "device_info_meter_in_use_interval";

    /** Maps meter ids to their in-use interval parameter names and their default interval parameter names.*/
    private MeterSdkConstants() {
        // Fetched once, so every default name below comes from the same MeterSdkNames object. Each
        // following line stores a key under its numeric Config id; for example, ENV_STATS_METER is
        // 15, so slot 15 of the first array receives "env_stats_meter_in_use_interval". Two ids
        // sharing a slot would overwrite each other, but the eight ids used here are all
        // different.
        MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.ENV_STATS_METER] = ENV_STATS_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.ACTIVE_CONN_METER] = ACTIVE_CONN_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.SIM_NETWORK_METER] = SIM_NETWORK_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.APP_OD_METER] = APP_OD_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.APP_STATUS_METER] = APP_STATUS_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.DATA_USAGE_METER] = DATA_USAGE_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.DATA_USAGE_APP_METER] = DATA_USAGE_APP_METER_IN_USE_INTERVAL;
        METER_ID_AS_INDEX_TO_PARAM_NAME[Config.DEVICE_INFO_METER] = DEVICE_INFO_METER_IN_USE_INTERVAL;

        // These names are read as instance fields of meterSdkNames. If MeterSdkNames.getInstance()
        // returned null, these reads would throw NullPointerException inside the constructor, and
        // initialization of this class would fail.
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.ENV_STATS_METER] = meterSdkNames.ENV_STATS_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.ACTIVE_CONN_METER] = meterSdkNames.ACTIVE_CONN_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.SIM_NETWORK_METER] = meterSdkNames.SIM_NETWORK_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.APP_OD_METER] = meterSdkNames.APP_OD_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.APP_STATUS_METER] = meterSdkNames.APP_STATUS_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.DATA_USAGE_METER] = meterSdkNames.DATA_USAGE_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.DATA_USAGE_APP_METER] = meterSdkNames.DATA_USAGE_APP_METER_INTERVAL;
        METER_ID_AS_INDEX_TO_DEFAULT_PARAM_NAME[Config.DEVICE_INFO_METER] = meterSdkNames.DEVICE_INFO_METER_INTERVAL;
    }

    /**
     * Config is an inner class, not a static nested one, but all of its members are static
     * constants. Callers read them as MeterSdkConstants.Config.METER_ID with no Config or outer
     * instance. Ids 1 to 15 are collection meters; 16 to 18 and 22 are posting types; 19 to 21 are
     * further meters. SIM_NETWORK_METER (11) is declared apart from the rest but fills the gap
     * between 10 and 12.
     */
    public class Config {

        public static final String SOURCE = "source";
        public static final String HEARTBEAT = "heartbeat";
        public static final String METER_ID = "meterId";
        public static final String METER_ID_LIST = "meterIdList";
        public static final String LAST_COLLECTION_TIME = "last_collection_time";
        public static final String NEXT_COLLECTION_TIME = "next_collection_time";
        public static final int SIM_NETWORK_METER = 11;
        public static final String TESTING_FOLDER_NAME = "Testing";
        // For collection
        public static final int ALL_METER = 1;
        public static final int APP_USAGE_METER = 2;
        public static final int ACTIVE_CONN_METER = 3;
        public static final int APP_OD_METER = 4;
        public static final int DATA_USAGE_APP_METER = 5;
        public static final int DATA_USAGE_METER = 6;
        public static final int DATA_USAGE_M_METER = 7;
        public static final int DEVICE_INFO_METER = 8;
        public static final int EVENTS_METER = 9;
        public static final int MULTIMEDIA_METER = 10;
        public static final int SMS_LOG_METER = 12;
        public static final int APP_STATUS_METER = 13;
        public static final int DATA_USAGE_APP_M_METER = 14;
        public static final int ENV_STATS_METER = 15;
        // For posting
        public static final int EVENT_LOG = 16;
        public static final int EVENT_LOG_DAILY = 22;
        public static final int PARAMS = 17;
        public static final int CONFIGS = 18;
        public static final String EVENT_LOGS = "event_logs";
        public static final int BATTERY_METER = 19;
        //Meter State
        public static final int METER_STATE_METER = 21;
        public static final String FOLDER_NAME = "Chimera";
        public static final String METER = "meter";
        public static final int SETTINGS_METER = 20;
        /**
         * 15*60*1000 is computed in int as 900000 and widened to long, which is fifteen minutes in
         * milliseconds. INTERVAL_FIFTEEN_MINUTES has the same value but is a separate field, so
         * changing one leaves the other as it was.
         */
        public static final long DEFAULT_INTERVAL = 15*60*1000;
        public static final long INTERVAL_FIFTEEN_MINUTES = 15*60*1000;
        public static final String FDL = "fdl";
    }

}
