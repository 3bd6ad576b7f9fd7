package com.torvetia.meter.tdcp;

import com.torvetia.meter.tdcp.aws.TdcpCmdProcessor;
import com.torvetia.meter.tdcp.aws.TdcpDefaultConfigJson;
import com.torvetia.meter.tdcp.aws.TdcpGetConfigJson;
import com.torvetia.meter.tdcp.aws.TdcpMeterStatusJson;
import com.torvetia.meter.tdcp.aws.TdcpSendInitDeviceMsg;
import com.torvetia.meter.tdcp.aws.TdcpSendInitMsgJson;
import com.torvetia.meter.tdcp.aws.TdcpSendPostJson;
import com.torvetia.meter.tdcp.aws.TdcpSendUpgradeJson;
import com.torvetia.meter.tdcp.aws.TdcpSmsJson;

/**
 * Hands out the classes that build and read the TDCP messages. Every message is JSON (the "aws"
 * format).
 */
public class TdcpFormatFactory {

    private static final TdcpFormatFactory instance = new TdcpFormatFactory();

    public static TdcpFormatFactory getInstance() {
        return instance;
    }

    public TdcpGetConfigJson getTdcpGetConfig() {
        return TdcpGetConfigJson.getInstance();
    }

    public TdcpSmsJson getTdcpSms() {
        return TdcpSmsJson.getInstance();
    }

    public TdcpDefaultConfigJson getDefaultConfig() {
        return TdcpDefaultConfigJson.getInstance();
    }

    public TdcpMeterStatusJson getMeterStatus() {
        return TdcpMeterStatusJson.getInstance();
    }

    public TdcpSendPostJson getTdcpSendPost() {
        return TdcpSendPostJson.getInstance();
    }

    public TdcpSendInitMsgJson getTdcpSendInitMsg() {
        return TdcpSendInitMsgJson.getInstance();
    }

    public TdcpSendInitDeviceMsg getTdcpSendInitDeviceMsg() {
        return TdcpSendInitDeviceMsg.getInstance();
    }

    public TdcpCmdProcessor getTdcpSendInit() {
        return TdcpCmdProcessor.getInstance();
    }

    public TdcpSendUpgradeJson getTdcpSendUpgrade() {
        return TdcpSendUpgradeJson.getInstance();
    }
}
