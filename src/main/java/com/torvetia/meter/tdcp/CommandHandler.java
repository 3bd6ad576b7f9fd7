/*
 * Bridges the TDCP command channel and the app's Handler: commands parsed from SMS are turned into
 * Android Messages and posted to the handler given at construction. Acknowledgements, config
 * changes, disable and poll-rate changes are forwarded to the CommandQueueReceiver. start hands
 * this object to the receiver so the receiver holds a reference back to it, and stop ends the
 * receiver. sendAckQueue resends the acknowledgements kept in AckQueue, and sendCheckCmd issues a
 * one-off GET that asks the server for queued commands. The constructor's context is used for
 * parsing, acks and checks, while start takes its own context for the receiver.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.TimeUtils;

import org.json.JSONObject;

public class CommandHandler {

    private static final String LOG_TAG = "NMS:SmsCommandHandler";

    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    /**
     * Owns the command-queue polling; most lifecycle, ack and config calls below are handed
     * straight to it.
     */
    private final CommandQueueReceiver mCommandQueueReceiver;
    private final AckQueue ackQueue = AckQueue.getInstance();
    private final Context context;
    private final Handler handler;
    /**
     * Source of the random tags used by sendCheckCmd.
     */
    private final Random mRandom;

    private final String COMMAND_WITH_ID = "Command with id: ";

    private final String ACK = " acknowledged!";

    private final String HANDLE_SMS_COMMAND = "handleSmsCommand: SMS received from ";
    private final String HANDLE_SMS_COMMAND_ERROR = "handleSmsCommand: Error: Parsing of SMS failed";
    private final String HANDLE_SMS_COMMAND_PROBABALY_NO_COMMANDS = "handleSmsCommand: Error: Parsing of SMS failed, returned null, or 0 commands.";

    private final String SEND_CHECK_CMD = "sendCheckCmd";

    private final String EXECUTE_COMMAND = "executeCommand: ";

    private final String ATTEMPTING_TO_RETRY_ACK = "sendAckQueue - Attempt to retry sending ack to clear command queue";
    private final String SEND_ACK_QUEUE = "sendAckQueue - size: ";

    /**
     * Constructor
     * @param context
     * @param handler
     */
    public CommandHandler(Context context, Handler handler) {
        this.mCommandQueueReceiver = new CommandQueueReceiver();
        this.mRandom = new Random();
        this.context = context;
        this.handler = handler;
    }

    /**
     * start
     * @param context
     * @param telephonyManagerMSISDNNumber
     */
    public void start(Context context, String telephonyManagerMSISDNNumber) {
        FDL.d(LOG_TAG, "Starting...");
        // The last argument is left null.
        mCommandQueueReceiver.start(context, telephonyManagerMSISDNNumber, this, null);
    }

    /**
     * stop
     */
    public void stop() {
        FDL.d(LOG_TAG, "Stopping...");
        mCommandQueueReceiver.stop();
    }

    /**
     * handleSmsCommand
     * @param telephonyManagerMSISDNNumber
     * @param smsText
     * @return
     */
    public List<TdcsCommand> handleSmsCommand(String telephonyManagerMSISDNNumber, String smsText) {
        FDL.d(LOG_TAG, HANDLE_SMS_COMMAND + telephonyManagerMSISDNNumber + ":" + smsText);
        List<TdcsCommand> cmds = parseSMS(smsText);
        int size = cmds.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                TdcsCommand cmd = cmds.get(i);
                // Commands with an id of zero or below are skipped; the rest run in list order,
                // and each one posts its own Message.
                if (cmd.getCommandId() > 0) {
                    this.executeCommand(handler, cmd);
                }
            }
        }
        else {
            // An empty result is told apart by identity: only the shared NO_COMMANDS list from the
            // SMS format is reported with an exception, and any other empty list just logs a
            // warning.
            if (cmds == TdcpFormatFactory.getInstance().getTdcpSms().NO_COMMANDS) {
                CrashlyticsUtil.getInstance().e(LOG_TAG, HANDLE_SMS_COMMAND_ERROR, new Exception());
            }
            else {
                FDL.w(LOG_TAG, HANDLE_SMS_COMMAND_PROBABALY_NO_COMMANDS);
            }
        }
        // The full parsed list is returned, including commands that were skipped.
        return cmds;
    }

    /**
     * handleAcknowledge
     * @param id The Command ID that was acknowledged
     */
    public void handleAcknowledge(int id) {
        FDL.d(LOG_TAG, COMMAND_WITH_ID + id + ACK);
        mCommandQueueReceiver.commandProcessed(id);
    }

    /**
     * parseSMS
     * @param smsText The SMS text to parse
     * @return A list of TdcsCommand
     */
    public List<TdcsCommand> parseSMS(String smsText) {
        // The parser comes from TdcpFormatFactory, so the SMS format is chosen there, not here.
        return TdcpFormatFactory.getInstance().getTdcpSms().parseSMS(context, smsText);
    }

    /**
     * executeCommand
     * @param cmd The command to execute
     */
    public void executeCommand(TdcsCommand cmd) {
        // Public entry point that always replies on the handler given to the constructor.
        this.executeCommand(handler, cmd);
    }

    /**
     * executeCommand
     * @param responseHandler The handler to use
     * @param cmd The command to execute
     */
    private void executeCommand(Handler responseHandler, TdcsCommand cmd) {
        // Every posted message has what = TDCP_COMMAND, arg1 = the command's numeric value and
        // arg2 = its id; the switch only decides obj. For example, a REG command with data gets
        // obj = the first entry's tag value, while UNREG leaves obj null.
        Message msg = Message.obtain();
        msg.what = MeterSdkMessageType.TDCP_COMMAND.getValue();
        msg.arg1 = cmd.getCommand().getValue();
        msg.arg2 = cmd.getCommandId();
        FDL.d(LOG_TAG, EXECUTE_COMMAND + cmd.getCommand().toString());
        switch (cmd.getCommand()) {
            case TDCP_CMD_REG:
                // REG and METER send only the first data entry's m_TagVal, and only when there is
                // data; SETPARAM sends the whole array under the same check.
                if (cmd.getCommandData().length > 0) {
                    msg.obj = cmd.getCommandData()[0].m_TagVal;
                }
                break;
            case TDCP_CMD_SETPARAM:
                if (cmd.getCommandData().length > 0) {
                    msg.obj = cmd.getCommandData();
                }
                break;
            case TDCP_CMD_THIRDPARTY:
                break;
            case TDCP_CMD_RESET:
                // RESET passes the data array without a length check, so an empty array is sent as
                // is.
                msg.obj = cmd.getCommandData();
                break;
            case TDCP_CMD_GETPARAM:
                break;
            case TDCP_CMD_CONFIG:
                break;
            case TDCP_CMD_MAP:
                break;
            case TDCP_CMD_UNREG:
            case TDCP_CMD_STATUS:
                break;
            case TDCP_CMD_GOSILENT:
                // GOSILENT carries the go-silent mode instead of command data.
                msg.obj = cmd.getGoSilentMode();
                break;
            case TDCP_CMD_METER:
                if (cmd.getCommandData().length > 0) {
                    msg.obj = cmd.getCommandData()[0].m_TagVal;
                }
                break;
            case TDCP_CMD_FILE_DIRECTORY:
            case TDCP_CMD_GETFDL:
            case TDCP_CMD_GETEVENTLOG:
            case TDCP_CMD_SENDEVENTLOG:
                break;
            case TDCP_CMD_UNINSTALL:
                break;
            case TDCP_CMD_HEARTBEAT:
                break;
            case TDCP_CMD_GET_HEARTBEAT:
                break;
            default:
                // Any command not listed above returns here, so no message is posted for it.
                return;
        }
        responseHandler.sendMessage(msg);
    }

    /**
     * forceCheckCommandQueue
     */
    public void forceCheckCommandQueue() {
        mCommandQueueReceiver.checkForCmds();
    }

    /**
     * Handle piggy back: check the command queue when requested
     * @param secondsOfPing Positive to force a command queue check
     */
    public void handlePiggyBack(int secondsOfPing) {
        // Zero or negative values do nothing; any positive value triggers one immediate queue
        // check.
        if (secondsOfPing > 0) {
            this.forceCheckCommandQueue();
        }
    }

    /**
     * On configHasChanged
     */
    public void configHasChanged() {
        mCommandQueueReceiver.configHasChanged(context);
    }

    /**
     * Notify the command queue receiver that a log was uploaded
     */
    public void logUploaded() {
        mCommandQueueReceiver.logUploaded();
    }

    /**
     * Handle disable
     * @param isDisabled The disabled status
     */
    public void handleDisable(boolean isDisabled) {
        mCommandQueueReceiver.handleDisable(isDisabled);
    }

    /**
     * Handle slowPollingEnforced
     * @param slowPollingEnforced The slowPollingEnforced status
     */
    public void handleLimited(boolean slowPollingEnforced) {
        mCommandQueueReceiver.slowPollingEnforced(slowPollingEnforced);
    }

    /**
     * Process a command
     * @param command The command to process
     */
    public void processCommand(String command) {
        mCommandQueueReceiver.processCommand(command);
    }

    /**
     * sendAckQueue
     */
    public void sendAckQueue() {
        try {
            // Each stored ack is resent under its time key through its own TdcpSendPost; no entry
            // is removed from the queue in this method.
            Map<String, JSONObject> queue = ackQueue.getQueue(context);
            Set<String> keySet = queue.keySet();
            int earliestRecordsSize = keySet.size();

            if (earliestRecordsSize > 0) {
                FDL.d(LOG_TAG, SEND_ACK_QUEUE + queue.size());
            }

            // The keys are copied to an array first, so the loop runs over a fixed snapshot of
            // them.
            String[] keys = keySet.toArray(new String[earliestRecordsSize]);
            for (int x = 0; x < earliestRecordsSize; x++) {
                String timeKey = keys[x];
                JSONObject jsonObject = queue.get(timeKey);
                FDL.d(LOG_TAG, ATTEMPTING_TO_RETRY_ACK);
                new TdcpSendPost().startAck(context, handler, timeKey, jsonObject);
            }
        } catch (Exception e) {
            // An exception from any entry ends the loop, so later entries wait for the next call.
            FDL.e(LOG_TAG, "Exception", e);
        }
    }

    /**
     * sendCheckCmd
     * @param msisdn
     */
    public void sendCheckCmd(String msisdn) {
        FDL.d(LOG_TAG, SEND_CHECK_CMD);
        // Java's % keeps the sign, so the tag ranges from -999999 to 999999; for example,
        // nextInt() = -1234567 gives -234567.
        int tag = mRandom.nextInt() % 1000000;
        String lsid = null;
        // The check is sent with no lsid.
        new TdcpSendGet().start(context, msisdn, handler, TdcpCommand.TDCP_CMD_CHECK_FOR_CMDS, tag, lsid, 60000);
    }

}
