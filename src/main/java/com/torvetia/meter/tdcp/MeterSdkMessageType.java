/*
 * Names the message types the meter SDK exchanges, each with a numeric id and a display string.
 * Apart from UNKNOWN, the ids run consecutively from 32769 to 32823. This lets convert map an int
 * back to a constant by indexing a static array with the value minus 32768. Any value outside that
 * range converts to UNKNOWN, and so does UNKNOWN's own id of 0. Adding a constant means giving it
 * the next id and appending it at the matching array position.
 */
package com.torvetia.meter.tdcp;

/**
 * The ids and the values array must agree: the constant at array index i must have id 32768 + i,
 * or convert returns the wrong type.
 */
public enum MeterSdkMessageType {
    UNKNOWN(0, "UNKNOWN"),
    INIT_MSG(32769, "INIT_MSG"), // keep order
    ODM_SMS(32770, "ODM_SMS"), // keep order
    TDCP_COMMAND(32771, "TDCP_COMMAND"),
    ODMDELETE_SMS(32772, "ODMDELETE_SMS"),

    ACK_CONFIG(32773, "ACK_CONFIG"), // keep order
    NOT_USED_ACK_INIT_MSG(32774, "NOT_USED_ACK_INIT_MSG"),
    ACK_RESET(32775, "ACK_RESET"),
    ACK_GO_SILENT(32776, "ACK_GO_SILENT"),
    ACK_GET_PARAM(32777, "ACK_GET_PARAM"),  // keep order
    ACK_SET_PARAM(32778, "ACK_SET_PARAM"),  // keep order
    ACK_REG(32779, "ACK_REG"),        // keep order
    ACK_UNREG(32780, "ACK_UNREG"),
    ACK_STATUS(32781, "ACK_STATUS"),
    ACK_METER(32782, "ACK_METER"),
    ACK_VERIFYPANELIST(32783, "ACK_VERIFYPANELIST"),
    VERIFY_PANELIST(32784, "VERIFY_PANELIST"),
    ACK_HEARTBEAT(32785, "ACK_HEARTBEAT"),
    ACK_MAP(32786, "ACK_MAP"),        // keep order
    ACK_THIRDPARTY(32787, "ACK_THIRDPARTY"),  // keep order
    ACK_FILE_DIRECTORY(32788, "ACK_FILE_DIRECTORY"),
    ACK_ACK_REG(32789, "ACK_ACK_REG"),
    ACK_ACK_CONFIG(32790, "ACK_ACK_CONFIG"),

    STARTUP(32791, "STARTUP"),
    CHARGER_CONNECTED(32792, "CHARGER_CONNECTED"),
    CHARGER_DISCONNECTED(32793, "CHARGER_DISCONNECTED"),
    NETWORK_ROAMING(32794, "NETWORK_ROAMING"),
    NETWORK_HOME(32795, "NETWORK_HOME"),
    STORAGE_SPACE_LOW(32796, "STORAGE_SPACE_LOW"),
    STORAGE_SPACE_OK(32797, "STORAGE_SPACE_OK"),
    WIFI_STATE_ENABLED(32798, "WIFI_STATE_ENABLED"),
    ACK_HTTPFILTERLIST(32799, "HTTPFILTERLIST"),
    ACK_GET_EVENT_LOG(32800, "ACK_GET_EVENT_LOG"),
    ACK_SEND_EVENT_LOG(32801, "ACK_SEND_EVENT_LOG"),
    DATA_ROAMING_DISABLED(32802, "DATA_ROAMING_DISABLED"),
    DATA_ROAMING_ENABLED(32803, "DATA_ROAMING_ENABLED"),
    PB_CMD_QUEUE_SIZE(32804, "PB_CMD_QUEUE_SIZE"),
    LOG_UPLOADED(32805, "LOG_UPLOADED"),

    DISABLE_CQ(32806, "DISABLE_CQ"),
    LIMIT_CQ(32807, "LIMIT_CQ"),
    ACK_CHECK_FOR_CMDS(32808, "ACK_CHECK_FOR_CMDS"),
    PROCESS_CQ_COMMAND(32809, "PROCESS_CQ_COMMAND"),
    COMMAND_CONFIG_CHANGED(32810, "COMMAND_CONFIG_CHANGED"),
    SELFSTOP_MSG(32811, "SELFSTOP_MSG"),
    FDL_CONFIG_CHANGED(32812, "FDL_CONFIG_CHANGED"),
    ACTIVE_NETWORK_UPDATED(32813, "ACTIVE_NETWORK_UPDATED"),

    ACK_UNINSTALL(32814, "ACK_UNINSTALL"),
    UNINSTALL_RETRY(32815, "UNINSTALL_RETRY"),
    ACK_GETFDL(32816, "ACK_GETFDL"),
    ACK_SETODM_PARAM(32817, "ACK_SETODM_PARAM"),
    FORCE_CHECK_CQ(32818, "FORCE_CHECK_CQ"),
    USAGE_ACCESS_CHANGED(32819, "USAGE_ACCESS_CHANGED"),
    PERMISSIONS_CHANGED(32820, "PERMISSIONS_CHANGED"),
    EMULATE_EULA_UPDATE(32821, "EMULATE_EULA_UPDATE"),
    ACCEPT_EULA(32822, "ACCEPT_EULA"),
    REWARD_PARAM(32823, "REWARD_PARAM");

    private final int id;
    /**
     * This private field does not affect Enum.name(), which still returns the constant's declared
     * name.
     */
    private final String name;

    MeterSdkMessageType(final int id, final String str) {
        this.id = id;
        this.name = str;
    }

    /**
     * Returns the display string given to the constructor, which equals the declared name for
     * every constant except ACK_HTTPFILTERLIST, shown as "HTTPFILTERLIST".
     */
    @Override
    public String toString() {
        return name;
    }

    public int getValue() {
        return id;
    }

    /**
     * Example: 32771 gives index 3, which is TDCP_COMMAND; 32768 gives index 0, which is UNKNOWN;
     * 0 gives index -32768, which throws and falls back to UNKNOWN.
     */
    public static MeterSdkMessageType convert(final int value) {
        MeterSdkMessageType type;

        try {
            // The array is a static field declared after the constants, so it is initialised after
            // them and holds no nulls by the time convert is called.
            type = values[value - 32768];
        } catch ( final Exception e ) {
            // Reached when the index falls outside 0 to 55, that is, for values below 32768 or
            // above 32823.
            type = UNKNOWN;
        }
        return type;
    }

    // indexed by message value minus 32768
    private final static MeterSdkMessageType[] values = {
            UNKNOWN,
            INIT_MSG,
            ODM_SMS,
            TDCP_COMMAND,
            ODMDELETE_SMS,
            ACK_CONFIG,
            NOT_USED_ACK_INIT_MSG,
            ACK_RESET,
            ACK_GO_SILENT,
            ACK_GET_PARAM,
            ACK_SET_PARAM,
            ACK_REG,
            ACK_UNREG,
            ACK_STATUS,
            ACK_METER,
            ACK_VERIFYPANELIST,
            VERIFY_PANELIST,
            ACK_HEARTBEAT,
            ACK_MAP,
            ACK_THIRDPARTY,
            ACK_FILE_DIRECTORY,
            ACK_ACK_REG,
            ACK_ACK_CONFIG,
            STARTUP,
            CHARGER_CONNECTED,
            CHARGER_DISCONNECTED,
            NETWORK_ROAMING,
            NETWORK_HOME,
            STORAGE_SPACE_LOW,
            STORAGE_SPACE_OK,
            WIFI_STATE_ENABLED,
            ACK_HTTPFILTERLIST,
            ACK_GET_EVENT_LOG,
            ACK_SEND_EVENT_LOG,
            DATA_ROAMING_DISABLED,
            DATA_ROAMING_ENABLED,
            PB_CMD_QUEUE_SIZE,
            LOG_UPLOADED,
            DISABLE_CQ,
            LIMIT_CQ,
            ACK_CHECK_FOR_CMDS,
            PROCESS_CQ_COMMAND,
            COMMAND_CONFIG_CHANGED,
            SELFSTOP_MSG,
            FDL_CONFIG_CHANGED,
            ACTIVE_NETWORK_UPDATED,
            ACK_UNINSTALL,
            UNINSTALL_RETRY,
            ACK_GETFDL,
            ACK_SETODM_PARAM,
            FORCE_CHECK_CQ,
            USAGE_ACCESS_CHANGED,
            PERMISSIONS_CHANGED,
            EMULATE_EULA_UPDATE,
            ACCEPT_EULA,
            REWARD_PARAM
    };
}
