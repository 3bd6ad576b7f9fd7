package com.torvetia.meter.tdcp;

/**
 * The TDCP commands: the server's commands, the acks and reports the meter sends, with their wire
 * names. Ids run consecutively from 0, and convert() depends on that.
 */
public enum TdcpCommand {
    UNKNOWN(0, "unknown"),
    TDCP_CMD_REG(1, "reg"),
    TDCP_CMD_UNREG(2, "unreg"),
    TDCP_CMD_RESET(3, "reset"),
    TDCP_CMD_CONFIG(4, "config"),
    TDCP_CMD_SETPARAM(5, "setParam"),
    TDCP_CMD_GETPARAM(6, "getParam"),
    TDCP_CMD_STATUS(7, "status"),
    TDCP_CMD_GOSILENT(8, "goSilent"),
    TDCP_CMD_METER(9, "meter"),
    TDCP_CMD_THIRDPARTY(10, "thirdParty"),
    TDCP_CMD_MAP(11, "map"),
    TDCP_CMD_FILE_DIRECTORY(12, "fileDirectory"),
    TDCP_CMD_GETFDL(13, "getFdl"),
    TDCP_CMD_GETEVENTLOG(14, "getEventLog"),
    TDCP_CMD_SENDEVENTLOG(15, "sendEventLog"),
    TDCP_CMD_UNINSTALL(16, "uninstall"),
    TDCP_CMD_HEARTBEAT(17, "heartbeat"),
    TDCP_CMD_GET_HEARTBEAT(18, "getHeartbeat"),
    TDCP_CMD_CHECK_FOR_CMDS(19, "checkForCmds"),
    TDCP_CMD_SETODM_PARAM(20, "setOdmParam"),
    TDCP_CMD_REG_ACK(21, "regAck"),
    TDCP_CMD_CONFIG_ACK(22, "configAck"),
    TDCP_CMD_GETEVENTLOG_ACK(23, "getEventLogAck"),
    TDCP_CMD_GETFDL_ACK(24, "getFdlAck");

    private final int id;
    private final String name;

    TdcpCommand(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getValue() {
        return id;
    }

    /**
     * The wire name, which getInstance reads back.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Ids outside the table give UNKNOWN.
     */
    public static TdcpCommand convert(int id) {
        TdcpCommand[] values = values();
        return id >= 0 && id < values.length ? values[id] : UNKNOWN;
    }

    /**
     * The command with this wire name, or null for a name that is not one.
     */
    public static TdcpCommand getInstance(String name) {
        for (TdcpCommand command : values()) {
            if (command.name.equals(name)) {
                return command;
            }
        }
        return null;
    }
}
