package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import nielsen.metersdk.fdl.FDL;

/**
 * Hands the outcome of a post to the engine: the ack message of the posted command, with the
 * command id in arg1, the response code in arg2 and whether it failed in obj. A command with no
 * ack message is only logged.
 */
public class TdcpResponseVisitor {

    private static final String LOG_TAG = "NMS:TdcpResponseVisitor";
    private static final TdcpResponseVisitor instance = new TdcpResponseVisitor();

    public static TdcpResponseVisitor getInstance() {
        return instance;
    }

    public void visit(Context context, Handler responseHandler, String meterState, TdcpCommand tdcpCommand, int tag,
                      int responseCode, Boolean failed) {
        MeterSdkMessageType ack = getAck(tdcpCommand);
        FDL.d(LOG_TAG, "visit - " + tdcpCommand + " id: " + tag + " response: " + responseCode + " ack: " + ack);
        if (ack != MeterSdkMessageType.UNKNOWN) {
            responseHandler.sendMessage(Message.obtain(responseHandler, ack.getValue(), tag, responseCode, failed));
        }
    }

    private MeterSdkMessageType getAck(TdcpCommand tdcpCommand) {
        if (tdcpCommand == null) {
            return MeterSdkMessageType.UNKNOWN;
        }
        switch (tdcpCommand) {
            case TDCP_CMD_REG_ACK:
                return MeterSdkMessageType.ACK_ACK_REG;
            case TDCP_CMD_CONFIG_ACK:
                return MeterSdkMessageType.ACK_ACK_CONFIG;
            case TDCP_CMD_RESET:
                return MeterSdkMessageType.ACK_RESET;
            case TDCP_CMD_UNREG:
                return MeterSdkMessageType.ACK_UNREG;
            case TDCP_CMD_STATUS:
                return MeterSdkMessageType.ACK_STATUS;
            case TDCP_CMD_GETPARAM:
                return MeterSdkMessageType.ACK_GET_PARAM;
            case TDCP_CMD_SETPARAM:
                return MeterSdkMessageType.ACK_SET_PARAM;
            case TDCP_CMD_GOSILENT:
                return MeterSdkMessageType.ACK_GO_SILENT;
            case TDCP_CMD_METER:
                return MeterSdkMessageType.ACK_METER;
            case TDCP_CMD_GETEVENTLOG_ACK:
                return MeterSdkMessageType.ACK_GET_EVENT_LOG;
            case TDCP_CMD_GETFDL_ACK:
                return MeterSdkMessageType.ACK_GETFDL;
            case TDCP_CMD_SETODM_PARAM:
                return MeterSdkMessageType.ACK_SETODM_PARAM;
            default:
                return MeterSdkMessageType.UNKNOWN;
        }
    }
}
