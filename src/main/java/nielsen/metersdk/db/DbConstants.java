/*
 * Holds the string names the database layer shares: the database file name and schema version,
 * column and JSON keys, table names, a list of tables, group names and per-table auto-id keys.
 * Nearly every value is a literal or a join of literals, so it is a compile-time constant that
 * Java copies into each class that uses it, and a change here reaches those classes only when they
 * are recompiled. Three keys are instead read from ParserResultStrings while this class
 * initializes. AutoIds builds its keys from the Tables names, so renaming a table also renames its
 * three keys.
 */
package nielsen.metersdk.db;

import nielsen.metersdk.localvpn.parser.ParserResultStrings;

/**
 * Every member is static, so callers reach it through the class name. The non-constant static
 * fields are set in the order written, the first time the class initializes: DURATION,
 * TOTAL_DURATION, MEDIA_URI, TABLES and MEDIA_MEASUREMENT_EXISTING_TABLES.
 */
public class DbConstants {

    /**
     * Plain integer constant. Because it is a compile-time constant, each class that reads it
     * keeps the value it was compiled with, not the value held here at run time.
     */
    public static final int DB_VERSION = 10;

    /**
     * DB name
     */
    public static final String DB_NAME = "chimera.db";

    // keys
    public final static String ID = "id";

    /**
     * Holds the same string as EMM_CALL_TYPE, so either constant matches the one key named type.
     */
    public final static String TYPE = "type";
    //Usage keys
    public final static String START_TIME = "start_time";
    public final static String STOP_REASON = "stop_reason";
    public final static String END_TIME = "end_time";
    /**
     * This is not a literal. The call runs when DbConstants initializes, so the key is whatever
     * ParserResultStrings holds at that moment, and it is not inlined into callers. If getInstance
     * throws, DbConstants fails to initialize, and every later use of the class throws
     * NoClassDefFoundError.
     */
    public final static String DURATION = ParserResultStrings.getInstance().DURATION;
    /**
     * Read the same way as DURATION, and right after it, because static fields initialize in
     * declaration order.
     */
    public final static String TOTAL_DURATION = ParserResultStrings.getInstance().TOTAL_DURATION;
    public final static String USER = "user";
    // Common
    public final static String DATA = "data";
    public final static String VALUE = "value";
    /**
     * Stored in camelCase, unlike most keys here. Keys are compared as exact, case-sensitive
     * strings, so the spelling must be kept as it is.
     */
    public final static String REQ_TYPE = "reqType";
    public final static String CONFIG = "config";
    public final static String UID = "uid";
    // DeviceExist 
    public final static String IS_UPDATE = "is_update";
    public final static String DEVICE_ID = "device_id";
    public final static String DEVICE_NAME = "device_name";
    /**
     * Also camelCase, while its neighbours are snake_case; deviceType and a device_type key would
     * be two different names.
     */
    public final static String DEVICE_TYPE = "deviceType";
    public final static String MODEL = "model";
    public final static String VENDOR = "vendor";
    public final static String OS_NAME = "os_name";
    public final static String OS_VERSION = "os_version";
    public final static String API_LEVEL = "api_level";
    public final static String GENERATED_HARDWARE_ID = "generated_hardware_id";

    //Session
    public final static String SIMPLE_START_TIME = "simple_start_time";
    public final static String SIMPLE_END_TIME = "simple_end_time";
    public final static String SIMPLE_DURATION = "simple_duration";

    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";


    public final static String URL = "url";
    public final static String TYPE_AS_STRING = "type_as_string";
    public final static String DEVICE_TIME = "device_time";
    public final static String ACTIVE_INTERFACE = "active_interface";
    public final static String ACTIVE_APN = "active_apn";

    /**
     * Byte counters come in rx/tx pairs: an overall pair, then TCP, UDP and other. Each key is its
     * own string, so the totals and the split values are stored under separate names.
     */
    public final static String RX_BYTES = "rx_bytes";
    public final static String TX_BYTES = "tx_bytes";
    public final static String RX_TCP_BYTES = "rx_tcp_bytes";
    public final static String TX_TCP_BYTES = "tx_tcp_bytes";
    public final static String RX_UDP_BYTES = "rx_udp_bytes";
    public final static String TX_UDP_BYTES = "tx_udp_bytes";
    public final static String RX_OTHER_BYTES = "rx_other_bytes";
    public final static String TX_OTHER_BYTES = "tx_other_bytes";
    /**
     * The third key read from ParserResultStrings. It is set after TOTAL_DURATION, since every
     * field in between is a literal, and the same initialization failure rule applies.
     */
    public final static String MEDIA_URI = ParserResultStrings.getInstance().MEDIA_URI;
    public final static String LEVEL = "level";
    public final static String TEMP = "temp";
    public final static String HEALTH = "health";
    public final static String VOLTAGE = "voltage";
    public final static String CHARGER_SOURCE = "charger_source";
    /**
     * The stored value is signal, not the constant's name, so search data for signal when tracing
     * this field.
     */
    public final static String NETWORK_SIGNAL_STRENGTH = "signal";
    public final static String TIMEZONE = "timezone";
    public final static String DOCK_TYPE = "dock_type";
    public final static String LAST_SMS_DATE = "last_sms_date";
    public final static String SMS_BODY = "sms_body";
    public final static String LAST_USAGE = "last_usage";
    public final static String ACTIVE_ID = "active_id";

    //events
    public final static String CODE = "code";
    public final static String EVENT = "event";
    public final static String SUMMARY = "summary";

    //App_Info
    public final static String APP_INFO_BASE_ID = "app_info_base_id";
    public final static String APPLICATION = "application";
    public final static String PACKAGE_NAME = "package_name";
    public final static String CLASS_NAME = "class_name";
    /**
     * Differs from PACKAGE_NAME only by a trailing s, so the two keys are distinct and easy to
     * swap by mistake.
     */
    public final static String PACKAGE_NAMES = "package_names";

    //Device Details
    public final static String BRAND_NAME = "brand_name";
    public final static String COUNTRY = "country";

    //Network
    public final static String MNC = "mnc";
    public final static String MCC = "mcc";
    public final static String NETWORK_TYPE = "network_type";
    public final static String PHONE_TYPE = "phone_type";
    public final static String SIM_SLOT = "sim_slot";
    /**
     * SLOT_NO and SIM_SLOT are separate strings, so they never address the same value.
     */
    public final static String SLOT_NO = "slot_no";
    public final static String SUB_TYPE = "sub_type";
    public final static String ROAMING_STATUS = "roaming_status";
    public final static String CARRIER_NAME = "carrier_name";
    public final static String APN = "apn";
    public final static String CELL_ID = "cell_id";
    public final static String LOCATION_ID = "location_id";

    //Env Stats
    public final static String BATTERY_STRENGTH = "battery_strength";

    /**
     * Internal memory uses this unprefixed trio; the EXTERNAL_MEMORY_ and SDCARD_MEMORY_ trios
     * further down are separate keys with the same total, used and available split.
     */
    public final static String MEMORY_TOTAL = "memory_total";
    public final static String MEMORY_USED = "memory_used";
    public final static String MEMORY_AVAILABLE = "memory_available";
    public final static String IMEI = "imei";
    public final static String IMSI = "imsi";
    //Usage
    public final static String LAST_RECORD_DATE = "last_record_date";
    /**
     * Upload and download keys come in pairs for wifi, GPRS and total. Each pair is independent;
     * nothing here derives a total from the others.
     */
    public final static String WIFI_DATA_DOWNLOAD = "wifi_data_download";
    public final static String WIFI_DATA_UPLOAD = "wifi_data_upload";
    public final static String GPRS_DATA_DOWNLOAD = "gprs_data_download";
    public final static String GPRS_DATA_UPLOAD = "gprs_data_upload";
    public final static String TOTAL_DATA_DOWNLOAD = "total_data_download";
    public final static String TOTAL_DATA_UPLOAD = "total_data_upload";
    public final static String CNT_SET = "cnt_set";
    public final static String IFACE = "iface";
    public final static String YEAR = "year";
    public final static String MONTH = "month";
    public final static String CYCLE = "cycle";

    public final static String DAY = "day";
    public final static String PATH = "path";
    public final static String APP_NAME = "app_name";
    public final static String USAGE_STATUS = "usage_status";

    public final static String SETTINGS_AIRPLANE_MODE = "airplane_mode";
    /**
     * OFF and ON are lowercase words rather than column names. Holding them as constants keeps
     * every comparison on one spelling.
     */
    public final static String OFF = "off";
    public final static String ON = "on";
    public final static String SETTINGS_BLUETOOTH = "bluetooth";
    public final static String SETTINGS_ANDROID_ID = "android_id";
    public final static String SETTINGS_LOCATION_ACCESS = "location_access";
    public final static String SETTINGS_MOBILE_DATA = "mobile_data";
    public final static String SETTINGS_WIFI = "wifi";
    public final static String SETTINGS_SCREEN = "screen";
    public final static String STATUS = "status";
    public final static String ACCURACY = "accuracy";

      //Sms
    public final static String PAGE = "page";
    /**
     * Same string as Tables.LAST_POSTING, so the name last_posting serves both as a key and as a
     * table name.
     */
    public final static String LAST_POSTING = "last_posting";

    public final static String IS_POSTED = "is_posted";
    public final static String MM_TYPE = "mm_type";
    public final static String REC_TYPE = "rec_type";
    public final static String CONTENT_TYPE = "content_type";
    public final static String EVENT_HISTORY = "event_history";
    public final static String EVENT_SEQ_ID = "event_seq_id";
    /**
     * A separate key from EVENT_SEQ_ID because of the _2 suffix, so the two sequence values are
     * stored apart.
     */
    public final static String EVENT_SEQ_ID_2 = "event_seq_id_2";
    public final static String PARAMS = "params";

    //Device Info
    public final static String REFERRER = "referrer";
    public final static String REQUESTED_URI = "requested_uri";
    public final static String USER_AGENT = "user_agent";
    public final static String ACTION = "action";
    public final static String METADATA = "metadata";
    public final static String NAME = "name";
    public final static String EXECUTABLE = "executable";
    public final static String COMMENT = "comment";
    public final static String VERSION = "version";
    //PostingServices
    public final static String CREATED_DATE = "created_date";
    /**
     * camelCase, like reqType and deviceType. It must be matched exactly.
     */
    public final static String CODE_TEXT = "codeText";
    public final static String RESPONSE = "response";
    public final static String POSTING_DATE = "posting_date";
    public final static String LAST_AUTO_POST = "last_auto_post";

    //EMM
    public final static String EMM_EVENT_TIME = "event_time";
    public final static String EMM_EVENT_TYPE = "event_type";
    public final static String EMM_REMOTE_PARTY = "remote_party";
    public final static String EMM_VPN_CONNECTED = "connected";
    public final static String EMM_SIZE_CHARS = "size_chars";
    public final static String EMM_QOS = "qos";
    /**
     * EMM_TO is _to with a leading underscore, and EMM_TO_JSON is the bare word to. They are
     * different strings, so a lookup with one never finds data stored under the other.
     */
    public final static String EMM_TO = "_to";
    public final static String EMM_TO_JSON = "to";
    /**
     * Same pairing as EMM_TO: _from is paired with EMM_FROM_JSON, which is the bare from.
     */
    public final static String EMM_FROM = "_from";
    public final static String EMM_FROM_JSON = "from";
    public final static String EMM_WITH = "with";
    /**
     * Its value is type, identical to TYPE, so both constants name one key.
     */
    public final static String EMM_CALL_TYPE = "type";
    public final static String EMM_RESULT = "result";
    public final static String EMM_DROP_REASON = "reason";
    /**
     * Uses the same leading-underscore form as _to and _from.
     */
    public final static String _TAB_ID="_tab_id";
    public final static String EMM_CUID = "cuid";
    public final static String EMM_DATETIME = "datetime";
    public final static String EMM_WIFI_SCAN_RESULTS = "wifi_scan_results";
    public final static String EMM_LOCATION = "location";
    public final static String EMM_FOLDER = "folder";
    /**
     * Holds the same string as CHANGE_VPN_APP below, so the two compare equal. Editing only one of
     * them would split them into two keys.
     */
    public final static String EMM_CHANGE_VPN_APP = "change_vpn_app";

    public final static String CHANGE_VPN_APP = "change_vpn_app";


    public final static String AUDIT_ID = "audit_id";
    /**
     * Another camelCase key; isSecure must keep its capital S.
     */
    public final static String IS_SECURE = "isSecure";
    public final static String IS_VPN_CHANGED_EXTERNALLY = "is_vpn_changed_externally";
    public final static String IS_VPN_CONNECTED = "is_vpn_connected";
    public final static String TECHNOLOGY = "technology";
    public final static String MANUFACTURER = "manufacturer";
    public final static String FROM_TO = "from_to";
    public final static String JOB_ID = "job_id";
    public final static String INSTALL_TIME = "install_time";
    public final static String UPDATE_TIME = "update_time";


    //SystemUsage
    public final static String TOTAL_FOREGROUND = "total_foreground";


    //Sensors
    public final static String TEMPERATURE = "temperature";


    //MediaMeasurement

    public final static String MEDIA_EVENT_TYPE = "media_event_type";
    public final static String ARTIST_NAME = "artist_name";

    //Events
    public final static String LAST_UPDATE="last_update";


    //APP Status
    public final static String DATA_IN_THE_CLEAR = "data_in_the_clear";


    //SmsLogs
    public final static String EVENTTYPE = "eventtype";


    //datanetwork info
    public final static String ACTIVE_DATA = "active_data";
    /**
     * Plain snake_case key, like the other data network fields next to it.
     */
    public final static String EXTERNAL_IP = "external_ip";
    public final static String RECOVERY = "recovery";



    /**
     * Distinct from TOTAL_DATA_UPLOAD, WIFI_DATA_UPLOAD and GPRS_DATA_UPLOAD, so an unqualified
     * data_upload value is stored under its own name.
     */
    public final static String DATA_UPLOAD= "data_upload";
    public final static String DATA_DOWNLOAD= "data_download";


    /**
     * Three storage families follow, each with total, used and available: external, then sdcard,
     * beside the internal MEMORY_ trio.
     */
    public final static String MOUNT_POINT = "mount_point";
    public final static String EXTERNAL_MEMORY_TOTAL = "external_memory_total";
    public final static String EXTERNAL_MEMORY_USED = "external_memory_used";
    public final static String EXTERNAL_MEMORY_AVAILABLE = "external_memory_available";
    public final static String SDCARD_MEMORY_TOTAL = "sdcard_memory_total";
    public final static String SDCARD_MEMORY_USED = "sdcard_memory_used";
    public final static String SDCARD_MEMORY_AVAILABLE = "sdcard_memory_available";


    /**
     * A full sentence with spaces, unlike the single-word keys around it.
     */
    public static final String SKIPPING_DATA = "Skipping data we do not want collect";


    /**
     * Tables is declared as an inner class, not a static nested one. It can still hold these
     * static fields because each is a constant variable, and Tables.X needs no instance. Reading
     * one of these constants is inlined, so it does not even initialize Tables.
     */
    public class Tables {
        public static final String JOB_STATUS = "job_status";

        /**
         * table name for App usage
         */
        public static final String APP_USAGE = "app_usage";
        /**
         * Declared here but absent from TABLES; the class gives it no auto-id keys either.
         */
        public static final String WEB_USAGE = "web_usage";


        /**
         * table name for app_info
         */
        public static final String APP_INFO = "app_info";

        /**
         * table name for app Status
         */
        public static final String APP_STATUS = "app_status";


        public static final String APP_AUDIT = "app_audit";
        public static final String INSTALLED_APP_AUDIT = "installed_app_audit";

        /**
         * table name for app_info_base
         */
        public static final String APP_INFO_BASE = "app_info_base";

        /**
         * Table name for new event
         */
        public static final String EVENTS = "events";

        /**
         * table name for Device details
         */
        public static final String DEVICE_DETAILS = "device_details";

        /**
         * table name for Environment details
         */
        public static final String ENV_STATS = "env_stats";


        public static final String ACTIVE_NETWORK = "active_network";

        /**
         * ACTIVE_DATA_CONNECTION_USAGE below is a separate table; only this name has AutoIds keys.
         */
        public static final String ACTIVE_DATA_CONNECTION = "active_data_connection";

        public static final String SIGNAL_STRENGTH = "signal_strength";

        public static final String DATA_USAGE = "data_usage";
        public static final String APP_DATA_USAGE = "app_data_usage";
        public static final String APP_DATA_USAGE_CYCLE = "app_data_usage_cycle";
        public static final String DATA_USAGE_HOURLY = "data_usage_hourly";
        public static final String FACTORY_DATA_USAGE = "factory_data_usage";
        public static final String FACTORY_ADU = "factory_adu";
        public static final String MEDIA_MEASUREMENT = "media_measurement";

        /**
         * This table and the event-history table below are the two names listed in
         * MEDIA_MEASUREMENT_EXISTING_TABLES.
         */
        public static final String MEDIA_MEASUREMENT_EXISTING = "media_measurement_existing";

        public static final String MEDIA_MEASUREMENT_EXISTING_EVENT_HISTORY="media_measurement_existing_event_history";

        /**
         * The SMS and MMS communication tables, emm_calls and call_sms_usage are declared here but
         * listed in neither TABLES nor AutoIds.
         */
        public static final String EMM_COMMUNICATION_SMS = "emm_communication_sms";
        public static final String EMM_COMMUNICATION_MMS = "emm_communication_mms";

        public static final String EMM_CALLS = "emm_calls";

        public static final String CALL_SMS_USAGE="call_sms_usage";

        public static final String EMM_BROWSER = "emm_browser";

        public static final String EMM_APPLICATION = "emm_application";

        public static final String SMS_USAGE = "sms_usage";

        public static final String SMS_LOGS = "sms_logs";



        public static final String MULTIMEDIA_USAGE = "multimedia_usage";
        public static final String ACTIVE_DATA_CONNECTION_USAGE=  "active_data_connection_usage";
        /**
         * Also missing from TABLES.
         */
        public static final String BROWSER_HISTORY = "browser_history";
        /**
         * Same value as the outer LAST_POSTING key.
         */
        public static final String LAST_POSTING = "last_posting";
        public static final String PERMISSION_STATUS = "permission_status";
        public static final String BATTERY = "battery";
        /**
         * The constant's name and its value differ: the table is emm_settings. AutoIds keys built
         * from it therefore start with emm_settings, not device_settings.
         */
        public static final String DEVICE_SETTINGS = "emm_settings";

        /**
         * The last entry of TABLES.
         */
        public static final String METER_STATE="meter_state";

        /**
         * sensor_data and notifications have AutoIds keys but are not in TABLES; camera_usage is
         * in neither.
         */
        public static final String SENSOR_DATA = "sensor_data";
        public static final String NOTIFICATIONS = "notifications";
        public static final String CAMERA_USAGE = "camera_usage";

    }

    /**
     * Lists 33 of the 42 names in Tables, in the order written. A name added to Tables is not
     * included here unless it is also added to this list. The nine left out are web_usage, the two
     * emm_communication tables, emm_calls, call_sms_usage, browser_history, sensor_data,
     * notifications and camera_usage. The array is built during DbConstants initialization, and
     * its entries are the inlined table strings.
     */
    public static String[] TABLES = {
            Tables.JOB_STATUS,
            Tables.APP_USAGE,
            Tables.APP_INFO,
            Tables.APP_STATUS,
            Tables.APP_AUDIT,
            Tables.INSTALLED_APP_AUDIT,
            Tables.APP_INFO_BASE,
            Tables.EVENTS,
            Tables.DEVICE_DETAILS,
            Tables.ENV_STATS,
            Tables.ACTIVE_NETWORK,
            Tables.ACTIVE_DATA_CONNECTION,
            Tables.SIGNAL_STRENGTH,
            Tables.DATA_USAGE,
            Tables.APP_DATA_USAGE,
            Tables.APP_DATA_USAGE_CYCLE,
            Tables.DATA_USAGE_HOURLY,
            Tables.FACTORY_DATA_USAGE,
            Tables.FACTORY_ADU,
            Tables.MEDIA_MEASUREMENT,
            Tables.MEDIA_MEASUREMENT_EXISTING,
            Tables.MEDIA_MEASUREMENT_EXISTING_EVENT_HISTORY,
            Tables.EMM_BROWSER,
            Tables.EMM_APPLICATION,
            Tables.SMS_USAGE,
            Tables.SMS_LOGS,
            Tables.MULTIMEDIA_USAGE,
            Tables.ACTIVE_DATA_CONNECTION_USAGE,
            Tables.LAST_POSTING,
            Tables.PERMISSION_STATUS,
            Tables.BATTERY,
            Tables.DEVICE_SETTINGS,
            Tables.METER_STATE
    };

    /**
     * Two entries, the existing media measurement table first and its event history second. Both
     * also appear in TABLES. Being final fixes only which array this field refers to.
     */
    public static final String[] MEDIA_MEASUREMENT_EXISTING_TABLES = {
            Tables.MEDIA_MEASUREMENT_EXISTING,
            Tables.MEDIA_MEASUREMENT_EXISTING_EVENT_HISTORY
    };

    /**
     * Three names ending in _group, for app status, app info and app audit. They are constants in
     * an inner class, under the same rule as Tables, and nothing else in this class reads them.
     */
    public class Group {
        public static final String APP_STATUS_GROUP = "app_status_group";
        public static final String APP_INFO_GROUP = "app_info_group";
        public static final String APP_AUDIT_GROUP = "app_audit_group";
    }

    /**
     * Key For All the collections.
     */
    public  class AutoIds{

        /**
         * Three private suffixes give every public key below one shape: a table name followed
         * directly by a suffix. The join adds no separator, so the suffix's own leading underscore
         * is the only one. For example, active_network plus _FIRST_COLLECTION_AUTO_ID gives
         * active_network_FIRST_COLLECTION_AUTO_ID. The table part stays lowercase and the suffix
         * uppercase, and comparisons are case-sensitive.
         */
        private static final String FIRST_COLLECTION_AUTO_ID = "_FIRST_COLLECTION_AUTO_ID";
        private static final String LAST_COLLECTION_AUTO_ID = "_LAST_COLLECTION_AUTO_ID";
        private static final String ALL_COLLECTION_AUTO_ID = "_ALL_COLLECTION_AUTO_ID";

        /**
         * Each part is a constant, so the join happens at compile time and the result is itself a
         * constant that this inner class may hold. There are keys for 24 tables, three each,
         * making 72. Of those tables, 22 are in TABLES; notifications and sensor_data are not.
         * Eleven TABLES entries, such as job_status, app_info_base and last_posting, have no keys
         * here.
         */
        public static final String ACTIVE_NETWORK_FIRST_COLLECTION_AUTO_ID = Tables.ACTIVE_NETWORK + FIRST_COLLECTION_AUTO_ID;
        public static final String ACTIVE_NETWORK_LAST_COLLECTION_AUTO_ID = Tables.ACTIVE_NETWORK + LAST_COLLECTION_AUTO_ID;
        public static final String ACTIVE_NETWORK_ALL_COLLECTION_AUTO_ID = Tables.ACTIVE_NETWORK + ALL_COLLECTION_AUTO_ID;

        public static final String ACTIVE_DATA_CONNECTION_FIRST_COLLECTION_AUTO_ID = Tables.ACTIVE_DATA_CONNECTION + FIRST_COLLECTION_AUTO_ID;
        public static final String ACTIVE_DATA_CONNECTION_LAST_COLLECTION_AUTO_ID = Tables.ACTIVE_DATA_CONNECTION + LAST_COLLECTION_AUTO_ID;
        public static final String ACTIVE_DATA_CONNECTION_ALL_COLLECTION_AUTO_ID = Tables.ACTIVE_DATA_CONNECTION + ALL_COLLECTION_AUTO_ID;

        public static final String APP_AUDIT_FIRST_COLLECTION_AUTO_ID = Tables.APP_AUDIT + FIRST_COLLECTION_AUTO_ID;
        public static final String APP_AUDIT_LAST_COLLECTION_AUTO_ID = Tables.APP_AUDIT + LAST_COLLECTION_AUTO_ID;
        public static final String APP_AUDIT_ALL_COLLECTION_AUTO_ID = Tables.APP_AUDIT + ALL_COLLECTION_AUTO_ID;

        public static final String APP_DATA_USAGE_CYCLE_FIRST_COLLECTION_AUTO_ID = Tables.APP_DATA_USAGE_CYCLE + FIRST_COLLECTION_AUTO_ID;
        public static final String APP_DATA_USAGE_CYCLE_LAST_COLLECTION_AUTO_ID = Tables.APP_DATA_USAGE_CYCLE + LAST_COLLECTION_AUTO_ID;
        public static final String APP_DATA_USAGE_CYCLE_ALL_COLLECTION_AUTO_ID = Tables.APP_DATA_USAGE_CYCLE + ALL_COLLECTION_AUTO_ID;

        public static final String APP_INFO_FIRST_COLLECTION_AUTO_ID = Tables.APP_INFO + FIRST_COLLECTION_AUTO_ID;
        public static final String APP_INFO_LAST_COLLECTION_AUTO_ID = Tables.APP_INFO + LAST_COLLECTION_AUTO_ID;
        public static final String APP_INFO_ALL_COLLECTION_AUTO_ID = Tables.APP_INFO + ALL_COLLECTION_AUTO_ID;

        public static final String APP_STATUS_FIRST_COLLECTION_AUTO_ID = Tables.APP_STATUS + FIRST_COLLECTION_AUTO_ID;
        public static final String APP_STATUS_LAST_COLLECTION_AUTO_ID = Tables.APP_STATUS + LAST_COLLECTION_AUTO_ID;
        public static final String APP_STATUS_ALL_COLLECTION_AUTO_ID = Tables.APP_STATUS + ALL_COLLECTION_AUTO_ID;

        public static final String APP_USAGE_FIRST_COLLECTION_AUTO_ID = Tables.APP_USAGE + FIRST_COLLECTION_AUTO_ID;
        public static final String APP_USAGE_LAST_COLLECTION_AUTO_ID = Tables.APP_USAGE + LAST_COLLECTION_AUTO_ID;
        public static final String APP_USAGE_ALL_COLLECTION_AUTO_ID = Tables.APP_USAGE + ALL_COLLECTION_AUTO_ID;

        /**
         * For example, this resolves to battery_FIRST_COLLECTION_AUTO_ID, and the other two lines
         * swap in the LAST and ALL suffixes.
         */
        public static final String BATTERY_FIRST_COLLECTION_AUTO_ID = Tables.BATTERY + FIRST_COLLECTION_AUTO_ID;
        public static final String BATTERY_LAST_COLLECTION_AUTO_ID = Tables.BATTERY + LAST_COLLECTION_AUTO_ID;
        public static final String BATTERY_ALL_COLLECTION_AUTO_ID = Tables.BATTERY + ALL_COLLECTION_AUTO_ID;

        public static final String DATA_USAGE_HOURLY_FIRST_COLLECTION_AUTO_ID = Tables.DATA_USAGE_HOURLY + FIRST_COLLECTION_AUTO_ID;
        public static final String DATA_USAGE_HOURLY_LAST_COLLECTION_AUTO_ID = Tables.DATA_USAGE_HOURLY + LAST_COLLECTION_AUTO_ID;
        public static final String DATA_USAGE_HOURLY_ALL_COLLECTION_AUTO_ID = Tables.DATA_USAGE_HOURLY + ALL_COLLECTION_AUTO_ID;

        /**
         * Built from the value emm_settings, so the first key is
         * emm_settings_FIRST_COLLECTION_AUTO_ID, even though the constant is named
         * DEVICE_SETTINGS.
         */
        public static final String DEVICE_SETTINGS_FIRST_COLLECTION_AUTO_ID = Tables.DEVICE_SETTINGS + FIRST_COLLECTION_AUTO_ID;
        public static final String DEVICE_SETTINGS_LAST_COLLECTION_AUTO_ID = Tables.DEVICE_SETTINGS + LAST_COLLECTION_AUTO_ID;
        public static final String DEVICE_SETTINGS_ALL_COLLECTION_AUTO_ID = Tables.DEVICE_SETTINGS + ALL_COLLECTION_AUTO_ID;

        public static final String ENV_STATS_FIRST_COLLECTION_AUTO_ID = Tables.ENV_STATS + FIRST_COLLECTION_AUTO_ID;
        public static final String ENV_STATS_LAST_COLLECTION_AUTO_ID = Tables.ENV_STATS + LAST_COLLECTION_AUTO_ID;
        public static final String ENV_STATS_ALL_COLLECTION_AUTO_ID = Tables.ENV_STATS + ALL_COLLECTION_AUTO_ID;

        public static final String EVENTS_FIRST_COLLECTION_AUTO_ID = Tables.EVENTS + FIRST_COLLECTION_AUTO_ID;
        public static final String EVENTS_LAST_COLLECTION_AUTO_ID = Tables.EVENTS + LAST_COLLECTION_AUTO_ID;
        public static final String EVENTS_ALL_COLLECTION_AUTO_ID = Tables.EVENTS + ALL_COLLECTION_AUTO_ID;

        public static final String FACTORY_ADU_FIRST_COLLECTION_AUTO_ID = Tables.FACTORY_ADU + FIRST_COLLECTION_AUTO_ID;
        public static final String FACTORY_ADU_LAST_COLLECTION_AUTO_ID = Tables.FACTORY_ADU + LAST_COLLECTION_AUTO_ID;
        public static final String FACTORY_ADU_ALL_COLLECTION_AUTO_ID = Tables.FACTORY_ADU + ALL_COLLECTION_AUTO_ID;

        public static final String FACTORY_DATA_USAGE_FIRST_COLLECTION_AUTO_ID = Tables.FACTORY_DATA_USAGE + FIRST_COLLECTION_AUTO_ID;
        public static final String FACTORY_DATA_USAGE_LAST_COLLECTION_AUTO_ID = Tables.FACTORY_DATA_USAGE + LAST_COLLECTION_AUTO_ID;
        public static final String FACTORY_DATA_USAGE_ALL_COLLECTION_AUTO_ID = Tables.FACTORY_DATA_USAGE + ALL_COLLECTION_AUTO_ID;

        public static final String INSTALLED_APP_AUDIT_FIRST_COLLECTION_AUTO_ID = Tables.INSTALLED_APP_AUDIT + FIRST_COLLECTION_AUTO_ID;
        public static final String INSTALLED_APP_AUDIT_LAST_COLLECTION_AUTO_ID = Tables.INSTALLED_APP_AUDIT + LAST_COLLECTION_AUTO_ID;
        public static final String INSTALLED_APP_AUDIT_ALL_COLLECTION_AUTO_ID = Tables.INSTALLED_APP_AUDIT + ALL_COLLECTION_AUTO_ID;

        /**
         * Only the base media_measurement table has keys. The two existing media measurement
         * tables get none.
         */
        public static final String MEDIA_MEASUREMENT_FIRST_COLLECTION_AUTO_ID = Tables.MEDIA_MEASUREMENT + FIRST_COLLECTION_AUTO_ID;
        public static final String MEDIA_MEASUREMENT_LAST_COLLECTION_AUTO_ID = Tables.MEDIA_MEASUREMENT + LAST_COLLECTION_AUTO_ID;
        public static final String MEDIA_MEASUREMENT_ALL_COLLECTION_AUTO_ID = Tables.MEDIA_MEASUREMENT + ALL_COLLECTION_AUTO_ID;

        /**
         * The constant prefix is singular, but the value comes from Tables.NOTIFICATIONS, giving
         * for instance notifications_LAST_COLLECTION_AUTO_ID.
         */
        public static final String NOTIFICATION_FIRST_COLLECTION_AUTO_ID = Tables.NOTIFICATIONS + FIRST_COLLECTION_AUTO_ID;
        public static final String NOTIFICATION_LAST_COLLECTION_AUTO_ID = Tables.NOTIFICATIONS + LAST_COLLECTION_AUTO_ID;
        public static final String NOTIFICATION_ALL_COLLECTION_AUTO_ID = Tables.NOTIFICATIONS + ALL_COLLECTION_AUTO_ID;


        public static final String EMM_BROWSER_FIRST_COLLECTION_AUTO_ID = Tables.EMM_BROWSER + FIRST_COLLECTION_AUTO_ID;
        public static final String EMM_BROWSER_LAST_COLLECTION_AUTO_ID = Tables.EMM_BROWSER + LAST_COLLECTION_AUTO_ID;
        public static final String EMM_BROWSER_ALL_COLLECTION_AUTO_ID = Tables.EMM_BROWSER + ALL_COLLECTION_AUTO_ID;

        public static final String EMM_APPLICATION_FIRST_COLLECTION_AUTO_ID = Tables.EMM_APPLICATION + FIRST_COLLECTION_AUTO_ID;
        public static final String EMM_APPLICATION_LAST_COLLECTION_AUTO_ID = Tables.EMM_APPLICATION + LAST_COLLECTION_AUTO_ID;
        public static final String EMM_APPLICATION_ALL_COLLECTION_AUTO_ID = Tables.EMM_APPLICATION + ALL_COLLECTION_AUTO_ID;

        public static final String MULTIMEDIA_USAGE_FIRST_COLLECTION_AUTO_ID = Tables.MULTIMEDIA_USAGE + FIRST_COLLECTION_AUTO_ID;
        public static final String MULTIMEDIA_USAGE_LAST_COLLECTION_AUTO_ID = Tables.MULTIMEDIA_USAGE + LAST_COLLECTION_AUTO_ID;
        public static final String MULTIMEDIA_USAGE_ALL_COLLECTION_AUTO_ID = Tables.MULTIMEDIA_USAGE + ALL_COLLECTION_AUTO_ID;

        public static final String PERMISSION_STATUS_FIRST_COLLECTION_AUTO_ID = Tables.PERMISSION_STATUS + FIRST_COLLECTION_AUTO_ID;
        public static final String PERMISSION_STATUS_LAST_COLLECTION_AUTO_ID = Tables.PERMISSION_STATUS + LAST_COLLECTION_AUTO_ID;
        public static final String PERMISSION_STATUS_ALL_COLLECTION_AUTO_ID = Tables.PERMISSION_STATUS + ALL_COLLECTION_AUTO_ID;


        /**
         * Keys exist for sensor_data even though TABLES does not list it.
         */
        public static final String SENSOR_DATA_FIRST_COLLECTION_AUTO_ID = Tables.SENSOR_DATA + FIRST_COLLECTION_AUTO_ID;
        public static final String SENSOR_DATA_LAST_COLLECTION_AUTO_ID = Tables.SENSOR_DATA + LAST_COLLECTION_AUTO_ID;
        public static final String SENSOR_DATA_ALL_COLLECTION_AUTO_ID = Tables.SENSOR_DATA + ALL_COLLECTION_AUTO_ID;

        public static final String SMS_LOGS_FIRST_COLLECTION_AUTO_ID = Tables.SMS_LOGS + FIRST_COLLECTION_AUTO_ID;
        public static final String SMS_LOGS_LAST_COLLECTION_AUTO_ID = Tables.SMS_LOGS + LAST_COLLECTION_AUTO_ID;
        public static final String SMS_LOGS_ALL_COLLECTION_AUTO_ID = Tables.SMS_LOGS + ALL_COLLECTION_AUTO_ID;


        /**
         * The final trio, for example meter_state_ALL_COLLECTION_AUTO_ID. A new table needs three
         * lines in this same pattern to get its keys.
         */
        public static final String  METER_STATE_FIRST_COLLECTION_AUTO_ID = Tables.METER_STATE + FIRST_COLLECTION_AUTO_ID;
        public static final String  METER_STATE_LAST_COLLECTION_AUTO_ID = Tables.METER_STATE + LAST_COLLECTION_AUTO_ID;
        public static final String  METER_STATE_ALL_COLLECTION_AUTO_ID = Tables.METER_STATE + ALL_COLLECTION_AUTO_ID;

    }




}
