package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import nielsen.metersdk.networkops.EventLogResponseVisitor;
import nielsen.metersdk.networkops.ResponseBase;
import nielsen.metersdk.utilities.EventLogRequestListener;

/**
 * Event log response visitor that acknowledges the command once the upload succeeds or fails
 */
public class EventLogWithAckResponseVisitor extends EventLogResponseVisitor {

    // PRIVATE
    private final String TAG = "NMS:EventLogWithAckResponseVisitor";

    // DEPENDENCIES
    private final int commandId;
    /**
     * The success and failure acks for commandId are posted to this handler.
     */
    private final Handler meterEngineHandler;

    /**
     * Constructor
     * @param context The context with which to make changes
     * @param eventLogRequestListener The event log request listener
     * @param commandId The command ID of the EventLog
     * @param meterEngineHandler
     */
    public EventLogWithAckResponseVisitor(Context context, EventLogRequestListener eventLogRequestListener, int commandId, Handler meterEngineHandler) {
        super(context, eventLogRequestListener);
        this.commandId = commandId;
        this.meterEngineHandler = meterEngineHandler;
    }

    /**
     * handleSuccess
     * @param responseBase
     * @param ret
     * @param payloadSize
     * @param numFdys
     * @param allFdysAppended
     */
    @Override
    public void handleSuccess(ResponseBase responseBase, int ret, int payloadSize, int numFdys, StringBuilder allFdysAppended) {
        super.handleSuccess(responseBase, ret, payloadSize, numFdys, allFdysAppended);
        // The ack is sent only after the base success handling returns. obj false means the upload
        // succeeded.
        this.sendAck(false);
    }

    /**
     * handleFailure
     * @param responseBase
     * @param ret
     * @param payloadSize
     * @param numFdys
     * @param allFdysAppended
     */
    @Override
    public void handleFailure(ResponseBase responseBase, int ret, int payloadSize, int numFdys, StringBuilder allFdysAppended) {
        super.handleFailure(responseBase, ret, payloadSize, numFdys, allFdysAppended);
        // Failure still acks the command, so it is not left pending. obj true marks the upload as
        // failed.
        this.sendAck(true);
    }

    /**
     * sendAck
     * @param isLogUploadFailed
     */
    private void sendAck(boolean isLogUploadFailed) {
        Message msg1 = Message.obtain(meterEngineHandler, MeterSdkMessageType.ACK_GET_EVENT_LOG.getValue());
        // Receivers read obj as a Boolean upload-failed flag and arg1 as the command id.
        msg1.obj = isLogUploadFailed; // isLogUploadFailed
        msg1.arg1 = commandId;
        meterEngineHandler.sendMessage(msg1);
    }

    /**
     * log
     * @param message
     * @param payloadSize
     */
    @Override
    public void log(String message, int payloadSize) {
        // Failure logs carry the command id, so a failed upload can be traced back to its command.
        crashlyticsUtil.log(context, TAG, "EventLoggerUploadFailed", null, commandId, "::uploadComplete", message, payloadSize, PlvResponses.getInstance(), null);
    }

}
