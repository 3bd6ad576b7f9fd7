package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.MeterAppMessageType;

/**
 * Update the TDCP EULA flag
 */
public class EulaStatusTdcpResponseVisitor extends TdcpResponseVisitor {

    private static final EulaStatusTdcpResponseVisitor instance = new EulaStatusTdcpResponseVisitor();

    public static EulaStatusTdcpResponseVisitor getInstance() {
        return instance;
    }

    /**
     * visit
     * @param context
     * @param responseHandler
     * @param response
     * @param tdcpCommand
     * @param tag
     * @param delayInSeconds
     * @param restartClient
     */
    @Override
    public void visit(Context context, Handler responseHandler, String response, TdcpCommand tdcpCommand, int tag, int delayInSeconds, Boolean restartClient) {
        // The base visit is not called, and response and tdcpCommand are ignored. The tag goes in
        // arg1, delayInSeconds in arg2 and restartClient in obj.
        responseHandler.sendMessage(Message.obtain(responseHandler, MeterAppMessageType.ACK_EULA_STATUS_REPORT.getValue(), tag, delayInSeconds, restartClient));
    }

}
