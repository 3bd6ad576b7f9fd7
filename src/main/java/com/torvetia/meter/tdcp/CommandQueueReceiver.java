package com.torvetia.meter.tdcp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.net.ConnectionTracker;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.TimeUtils;

/**
 * Implementation of the state machine responsible for the Command Service  (TDCS Command Queue block).
 */
public class CommandQueueReceiver {

    private enum CommandQueueState {
        STARTED,
        IDLE,
        DISABLED,
        CHECK_QUEUE,
        CHECK_QUEUE_DELAYED,
        PROCESSING,
        IN_RETRY,
        STOPPED
    }

    private static final String LOG_TAG = "NMS:CommandQueueReceiver";

    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();

    private final MeterSdkParams tdcpParams = MeterSdkParams.getInstance();
    private final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final MeterStatus meterStatus = MeterStatus.getInstance();

    private static final int CMD_START = 0;
    private static final int CMD_TIMER_EXPIRED = 1;
    private static final int CMD_RECEIVED = 2;
    private static final int CMD_PROCESSED = 3;
    private static final int CMD_STATE_CHANGED = 4;
    private static final int CMD_PB_RECEIVED = 5;
    private static final int CMD_STOP = 6;
    private static final int CMD_PANELIST_RECEIVED = 7;
    private static final int CMD_CONFIG_CHANGED = 8;

    private final String GO_IDLE = "goToIdle - reason: ";
    private final String GO_IDLE_ = "goToIdle - period: ";
    private final String SLOW_ENFORCED = " mSlowEnforced: ";
    private final String SLOW_PERIOD = " mSlowPeriod: ";
    private final String READ_CONFIG = "readConfig - mFirstLogSent: ";
    private final String LOG_UPLOADED = "logUploaded - mFirstLogSent: ";
    private final String GO_TO_RETRY = "goToRetry count = ";
    private final String GO_TO_RETRY_ = "goToRetry period: ";
    private final String FAST_PERIOD = " mFastPeriod: ";
    private final String RETRY_PERIOD = " mRetryPeriod: ";
    private final String SEND_COMMAND_REQUEST_WITH_CONNECTION_CHECK = "sendCmdReqWithConnectionCheck";
    private final String DO_NOT_PROCESS_CHECK_FOR_COMMAND_FOR = "sendCmdReqWithConnectionCheck - Do not process check for commands for: ";
    private final String SEND_COMMAND_REQUEST = "sendCmdReq";
    private final String PROCESS_COMMAND = "Process Command: ";
    private final String SET_STATE = "setState: ";
    private final String WRONG_STATE = "CQ receiver start attempt ignored - wrong state.";
    private final String CURRENT_DEVICE_TIME = "currentDeviceTime: ";

    private int mCommandId = -1;
    private int mPendingCmds = -1;
    private boolean mPendingPB = false;
    private Context mContext = null;
    private String packageName;

    private CommandHandler mCommandHandler = null;

    private boolean mEnabled = true;

    private boolean mFirstLogSent = false;
    private boolean mSlowEnforced = false;
    private long mFastPeriod = 0;
    private long mSlowPeriod = 0;

    private long mRetryPeriod = 0;
    private int mMaxRetryCount = 3;
    private int mRetryCount = -1;
    private Object mRecoveryManager;

    /**
     * Indexed by CommandQueueState.ordinal() in logging and setState, so entries must stay in the
     * same order as the enum constants.
     */
    private final String STATES[] = {
            "STARTED",
            "IDLE",
            "DISABLED",
            "CHECK_QUEUE",
            "CHECK_QUEUE_DELAYED",
            "PROCESSING",
            "IN_RETRY",
            "STOPPED"
    };
    /**
     * The machine starts here, and only start() moves it on.
     */
    private CommandQueueState mState = CommandQueueState.STARTED;

    /**
     * Handle command messages from the message pool {@link Handler} object.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        // Messages
        private final String HANDLE_MSG = "handleMessage: id = ";
        private final String STATE = " state: ";
        private final String START_COMMAND_CHECK = "Starting cmd check..";
        private final String CMD_START_ERROR = "Error: Got 'start' in incorrect state. Ignored";
        private final String PANELIST_RECEIVED_CHECK = "Just got the panelist_id - check the queue immediately";
        private final String CMD_PANELIST_RECEIVED_ERROR = "Error: Got panelist id after starting";
        private final String TIMER_EXPIRED_CHECK = "Timer expired - check CQ";
        private final String CMD_TIMER_EXPIRED_ERROR = "Error: Timer event in invalid state. Ignored";
        private final String COMMAND_PROCESSED = "Command processed: Saved ID = ";
        private final String INCOMING_ID = " Incoming ID = ";
        private final String COMMAD_PROCESSSED_STILL = "Command processed. Still ";
        private final String COMMANDS_IN_THE_QUEUE = "commands in the queue";
        private final String NO_OTHER_COMMANDS = "Command processed. No other commands in the queue";
        private final String STATE_CHANGED = "CQ receiver goes to 'enabled'. Restarting timers";
        private final String CONFIG_CHANGED = "Config has changed in Idle - restarting timers";
        private final String COMMAND_PROCESSED_UNEXPECTED = "Some command has been processed unexpectedly. Probably it has been received from another transport. Ignoring.";
        private final String STATE_CHANGEED_DISABLED = "CQ receiver goes to 'disabled'";
        private final String CHECKING_THE_QUEUE = "PB received. Checking the queue";
        private final String WAIT_FOR_IDLE = "PB received - wait for Idle to check the queue";
        private final String HANDLE_MESSAGE_UNKNOWN = "Error: handleMessage: unknown id has been unhandled";
        private final String STOPPING_STATE_MACHINE = "Stopping state machine";
        private final String CONFIG_HAS_CHANGE = "Config has changed in Retries - restarting timers";
        private final String CHECK_QUEUE_DELAYED = "Config has changed in Check Queue Delayed - check the queue";
        private final String COMMAND_RECEIVED = "Command has been received";

        private final String RECEIVED_COMMAND = "Received command: ";
        private final String CMD_RECEIVED_ERROR = "Error: Command rejected by command handler.";
        private final String CMD_RECEIVED_WITHOUT_COMMANDS = "Command queue without commands received";
        private final String NO_COMMANDS = "No commands in the queue";

        @Override
        public void handleMessage(Message msg) {
            try {

                // Debug
                StringBuilder builder = new StringBuilder();
                // Logging depends on STATES matching the enum order.
                builder.append(HANDLE_MSG).append(msg.what).append(STATE).append(STATES[mState.ordinal()]);
                FDL.d(LOG_TAG, builder.toString());
                // Handle events
                switch (msg.what) {

                    case CMD_START:
                        // Ignore the event if we moved to another state earlier
                        if (mState == CommandQueueState.STARTED) {

                            goToIdle(START_COMMAND_CHECK);

                        } else {
                            FDL.w(LOG_TAG, CMD_START_ERROR);
                        }
                        break;
                    case CMD_TIMER_EXPIRED:
                        // Ignore the event on a different state of the state machine. In this case
                        // there was a change in the state of the state machine and a new timer is
                        // already set up.
                        if (mState == CommandQueueState.IDLE || mState == CommandQueueState.IN_RETRY) {
                            // Normal operation
                            FDL.d(LOG_TAG, TIMER_EXPIRED_CHECK);

                            // Update commands check stats
                            long cmd_check_total_since_meter_on_create = tdcpParams.getLongPref(
                                    mContext,
                                    "cmd_check_total_since_meter_on_create",
                                    0);
                            tdcpParams.putLongPref(
                                    mContext,
                                    "cmd_check_total_since_meter_on_create",
                                    (cmd_check_total_since_meter_on_create + 1));
                            tdcpParams.putLongPref(
                                    mContext,
                                    "last_cmd_check_attempt",
                                    System.currentTimeMillis());

                            sendCmdReqWithConnectionCheck();

                            // Event processed
                        } else {

                            // Ignore the event
                            FDL.d(LOG_TAG, CMD_TIMER_EXPIRED_ERROR);
                        }
                        break;
                    case CMD_RECEIVED:

                        // If state was changed while we were waiting for the response, ignore it
                        if (mState == CommandQueueState.CHECK_QUEUE) {
                            // Process the command
                            FDL.d(LOG_TAG, COMMAND_RECEIVED);
                            checkQueue(msg);
                        }

                        break;
                    case CMD_PROCESSED:

                        // Check that we actually saved this command id
                        // Also ignore the event on a different state of the state machine. In this case
                        // We could be already processing another command or in another state.
                        // Can also happen if we got two responses of "Command has been processed", one
                        // from another or the same transport.
                        builder.delete(0, builder.length());
                        builder.append(COMMAND_PROCESSED).append(mCommandId).append(INCOMING_ID).append(msg.arg1).append(" ").append(msg);
                        FDL.d(LOG_TAG, builder.toString());

                        // Both conditions are needed: a stale or duplicate "processed" report, or
                        // one received in another state, must not move the machine.
                        if (mState == CommandQueueState.PROCESSING && mCommandId == msg.arg1) {

                            // If there are more commands in the queue, check the queue again
                            if (mPendingCmds > 0) {

                                builder.delete(0, builder.length());
                                FDL.d(LOG_TAG, builder.append(COMMAD_PROCESSSED_STILL).append(mPendingCmds).append(COMMANDS_IN_THE_QUEUE).toString());
                                // Cleared so that a second report for the same id no longer
                                // matches.
                                mCommandId = -1;
                                sendCmdReqWithConnectionCheck();

                                // If queue has no commands, wait for the next check in IDLE state
                            } else {

                                goToIdle(NO_OTHER_COMMANDS);
                            }

                        } else {
                            FDL.d(LOG_TAG, COMMAND_PROCESSED_UNEXPECTED);
                        }
                        break;
                    case CMD_STATE_CHANGED:

                        // If the queue receiver was just disabled, switch the state machine to disabled
                        if ((mState == CommandQueueState.IDLE || mState == CommandQueueState.IN_RETRY) && !mEnabled) {

                            FDL.d(LOG_TAG, STATE_CHANGEED_DISABLED);
                            setState(CommandQueueState.DISABLED);
                        }

                        // If the queue receiver was just re-enabled from the disabled state,
                        // go to IDLE and initiate check of the queue again
                        if (mState == CommandQueueState.DISABLED && mEnabled) {

                            goToIdle(STATE_CHANGED);
                        }

                        break;
                    case CMD_PB_RECEIVED:

                        // A push command was received - check the queue if we are idle
                        if (mState == CommandQueueState.IDLE) {


                            FDL.d(LOG_TAG, CHECKING_THE_QUEUE);
                            sendCmdReqWithConnectionCheck();
                        } else if (mState == CommandQueueState.CHECK_QUEUE) {

                            FDL.d(LOG_TAG, WAIT_FOR_IDLE);
                            mPendingPB = true;
                        } else {

                            // Delay the check till IDLE is here
                            FDL.d(LOG_TAG, WAIT_FOR_IDLE);
                            // Consumed by goToIdle, which starts an immediate check instead of the
                            // idle timer. goToRetry clears it.
                            mPendingPB = true;
                        }
                        break;
                    case CMD_STOP:
                        FDL.d(LOG_TAG, STOPPING_STATE_MACHINE);

                        // Drops any queued timer so no stray check is left pending after stopping.
                        mHandler.removeMessages(CMD_TIMER_EXPIRED);
                        setState(CommandQueueState.STOPPED);

                        // Reset the receiver to the initial state
                        mCommandHandler = null;

                        break;
                    case CMD_PANELIST_RECEIVED:

                        // Check the queue immediately if we just got the panelist_id
                        if (mState == CommandQueueState.STARTED) {
                            FDL.d(LOG_TAG, PANELIST_RECEIVED_CHECK);
                            sendCmdReqWithConnectionCheck();
                        } else {
                            FDL.w(LOG_TAG, CMD_PANELIST_RECEIVED_ERROR);
                        }
                        break;
                    case CMD_CONFIG_CHANGED:

                        // If the config has changed and state machine is in Idle state, reset it to Idle
                        if (mState == CommandQueueState.IDLE) {

                            goToIdle(CONFIG_CHANGED);
                        }

                        // If the config has changed and state machine is in Retries state, reset it to Retry
                        if (mState == CommandQueueState.IN_RETRY) {
                            FDL.d(LOG_TAG, CONFIG_HAS_CHANGE);
                            goToRetry();
                        }

                        // Reached when the connection tracker delivers its stored message after a
                        // check was postponed for lack of a connection.
                        if (mState == CommandQueueState.CHECK_QUEUE_DELAYED) {
                            FDL.d(LOG_TAG, CHECK_QUEUE_DELAYED);
                            sendCmdReqWithConnectionCheck();
                        }
                        break;
                    default:
                        FDL.e(LOG_TAG, HANDLE_MESSAGE_UNKNOWN, new Exception());
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
        }

        private void checkQueue(final Message msg) {
            // A message without obj is treated as a failed check and enters the retry path.
            // CMD_PB_RECEIVED messages carry no obj and are not passed here.
            boolean commandReceived = msg.obj != null;
            if (commandReceived) {

                final String smsCommandText = msg.obj.toString();

                FDL.d(LOG_TAG, RECEIVED_COMMAND + smsCommandText);

                // Command parsing runs on a new thread, as it can fetch EULA pages, so the handler
                // keeps taking messages while it is in progress. The commands are then run and the
                // state is set on the handler thread, so their CMD_PROCESSED comes after the state.
                Runnable runnable = () -> {
                    try {
                        List<TdcsCommand> tdcsCommands = mCommandHandler.parseSMS(smsCommandText);
                        mHandler.post(() -> processCommands(tdcsCommands));
                    } catch (Exception e) {
                        FDL.e(LOG_TAG, "Exception", e);
                    }
                };
                Thread thread = NielsenThreadFactory.getInstance().getInstance(runnable, LOG_TAG);
                thread.start();

            } else {

                goToRetry();
            }
        }

        private void processCommands(List<TdcsCommand> tdcsCommands) {
            try {
                FDL.d(LOG_TAG, "onStart");

                // -1 means no command reported a pending count. It is not > 0, so the
                // matching CMD_PROCESSED then goes to idle instead of checking again.
                mPendingCmds = -1;
                long currentDeviceTime = TimeUtils.getTimeInMs();
                FDL.d(LOG_TAG, CURRENT_DEVICE_TIME + currentDeviceTime);
                meterStatus.setCmdQueueLastOperation(mContext, currentDeviceTime);
                meterStatus.clearCmdQueueNextOperation(mContext);

                // Did command handler accept this command?
                boolean commandAccepted = false;
                if (tdcsCommands.size() > 0) {

                    for (int index = 0, commandsSize = tdcsCommands.size(); index < commandsSize; index++) {
                        TdcsCommand tdcsCommand = tdcsCommands.get(index);
                        // After the loop mCommandId holds the last accepted command's id,
                        // and that is the id a later CMD_PROCESSED must carry. A single id
                        // > 0 anywhere in the list is enough to accept.
                        if (tdcsCommand.getCommandId() > 0) {
                            mCommandId = tdcsCommand.getCommandId();
                            commandAccepted = true;
                            mCommandHandler.executeCommand(tdcsCommand);
                        }

                        int tempPendingCmds = tdcsCommand.getPendingCmds();
                        // -1 from a command means "not reported", and the last reported
                        // value wins.
                        if (tempPendingCmds != -1) {
                            mPendingCmds = tempPendingCmds;
                        }
                    }

                } else if (tdcsCommands == TdcpFormatFactory.getInstance().getTdcpSms().NO_COMMANDS) {

                    CrashlyticsUtil.getInstance().e(LOG_TAG, CMD_RECEIVED_ERROR, new Exception());
                } else {

                    FDL.w(LOG_TAG, CMD_RECEIVED_WITHOUT_COMMANDS);
                }

                // Check the status of the queue
                if (commandAccepted) {

                    // Commands in the queue - wait for the command response
                    setState(CommandQueueState.PROCESSING);

                    // Wait for the next check in IDLE state, if got no commands
                } else {

                    goToIdle(NO_COMMANDS);
                }

                FDL.d(LOG_TAG, "onStop");
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Start the queue check loop.
     * @param mContext     Manager context.
     * @param packageName  Container application package name.
     * @param mCommandHandler  Command handler object to process commands.
     * @param mRecoveryManager  Object to manage app recovery.
     */
    public void start(Context mContext, String packageName, CommandHandler mCommandHandler,
                      Object mRecoveryManager) {

        // Only accepted from STARTED. After stop() the state is STOPPED, so this instance cannot
        // be started again.
        if (mState != CommandQueueState.STARTED) {

            FDL.d(LOG_TAG, WRONG_STATE);

            return;
        }

        FDL.d(LOG_TAG, "onStart");

        // Save context
        this.mContext = mContext;

        // Save Container's package name
        this.packageName = packageName;

        // Store command handler
        this.mCommandHandler = mCommandHandler;

        // Store recovery manager
        this.mRecoveryManager = mRecoveryManager;

        // Reset current command id
        mCommandId = -1;

        // Read current config
        readConfig(mContext);

        // If this is the first start ever, we need to wait till
        // we have panelist id to make the first command check
        if (!tdcpParams.getBoolPref(mContext, "cmd_first_start")) {

            // Marks the first start as done before the check, so later starts take the CMD_START
            // branch.
            tdcpParams.putBoolPref(mContext, "cmd_first_start", "true");
            mHandler.sendMessage(Message.obtain(mHandler, CMD_PANELIST_RECEIVED));
            // Otherwise, just send the start message
        } else {

            mHandler.sendMessage(Message.obtain(mHandler, CMD_START));
        }
    }

    /**
     * Stop an existing queue check loop or prevent an approaching loop from starting at all.
     */
    public void stop() {

        FDL.d(LOG_TAG, "onStop");

        // Always process stop event
        Message msg = Message.obtain(mHandler, CMD_STOP);
        mHandler.sendMessage(msg);
    }

    /**
     * Notify command queue that the command has been processed.
     * @param commandId  ID of the received command.
     */
    public void commandProcessed(int commandId) {

        // The command id travels in arg1. The handler compares it with mCommandId.
        Message msg = Message.obtain(mHandler, CMD_PROCESSED, commandId, 0);
        mHandler.sendMessage(msg);
    }

    /**
     * Use this method to process push commands.
     */
    public void checkForCmds() {

        // Send event to handler
        Message msg = Message.obtain(mHandler, CMD_PB_RECEIVED);
        mHandler.sendMessage(msg);
    }

    /**
     * Event sent when config has changed.
     * @param context  Manager context.
     */
    public void configHasChanged(Context context) {

        // Update config
        readConfig(context);

        // Send event to handler
        Message msg = Message.obtain(mHandler, CMD_CONFIG_CHANGED);
        mHandler.sendMessage(msg);
    }

    /**
     * Event sent when a log has been uploaded.
     */
    public void logUploaded() {

        // Update config only if log was not uploaded yet. This should influence only
        // the very first start of the meter on this device.
        if (!mFirstLogSent) {

            // Update config and persist it
            mFirstLogSent = true;
            // Persisted so readConfig restores mFirstLogSent on later starts.
            tdcpParams.putBoolPref(mContext, "cmd_first_log_sent", "true");
            FDL.d(LOG_TAG, LOG_UPLOADED + mFirstLogSent);

            // Send event to the handler
            Message msg = Message.obtain(mHandler, CMD_CONFIG_CHANGED);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Event sent when the the current setting of "slow polling enforced" flag is changed.
     *
     * @param isEnforced  "true" if slow polling is enforced.
     */
    public void slowPollingEnforced(boolean isEnforced) {

        // Ignore action if the log has already been uploaded or flag has not changed
        if (!mFirstLogSent && (isEnforced != mSlowEnforced)) {

            // Update only last seen slow enforced flag
            mSlowEnforced = isEnforced;

            // Send event to the handler
            Message msg = Message.obtain(mHandler, CMD_CONFIG_CHANGED);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Disable the queue by sending event to the the queue processing thread.
     */
    public void handleDisable(boolean isDisabled) {

        // Ignore action if the flag has not changed
        if (mEnabled == isDisabled) {

            mEnabled = !isDisabled;

            // Send event to the handler
            Message msg = Message.obtain(mHandler, CMD_STATE_CHANGED);
            mHandler.sendMessage(msg);
        }
    }

    //
    // Properties and flow control
    //

    private void readConfig(Context context) {

        mSlowPeriod = tdcpParams.getLongPref(context, "cmd_check_normal_period");
        mFastPeriod = tdcpParams.getLongPref(context, "cmd_check_initial_period");

        // Receiver local properties
        mRetryPeriod = tdcpParams.getLongPref(context, "cmd_retry_period");
        mMaxRetryCount = tdcpParams.getIntPref(context, "cmd_retry_count");

        // Other helper properties
        mFirstLogSent = tdcpParams.getBoolPref(context, "cmd_first_log_sent");

        FDL.d(LOG_TAG, READ_CONFIG + mFirstLogSent + SLOW_ENFORCED + mSlowEnforced + SLOW_PERIOD + mSlowPeriod + FAST_PERIOD + mFastPeriod + RETRY_PERIOD + mRetryPeriod);
    }

    private void sendCmdReqWithConnectionCheck() {
        FDL.d(LOG_TAG, SEND_COMMAND_REQUEST_WITH_CONNECTION_CHECK);

        if (!NetworkUtil.getInstance().isConnectionAvailable(mContext)) {

            // No connection - check the queue once the connection tracker delivers the message
            connectionTracker.setCmdReqMessage(Message.obtain(mHandler, CMD_CONFIG_CHANGED));
            mState = CommandQueueState.CHECK_QUEUE_DELAYED;

            // Try checking the queue now
        } else {

            sendCmdReq();
        }
    }

    private void sendCmdReq() {

        FDL.d(LOG_TAG, SEND_COMMAND_REQUEST);

        // Check the command queue
        mCommandHandler.sendAckQueue();
        mCommandHandler.sendCheckCmd(packageName);
        setState(CommandQueueState.CHECK_QUEUE);
    }

    private void goToIdle(String reason) {

        // Set the idle timer to check the queue, only if command queue receiver is enabled
        mCommandId = -1;
        // Resets per-check state. A retry count of -1 makes the next goToRetry start a fresh run
        // from mMaxRetryCount.
        mPendingCmds = 0;

        mRetryCount = -1;

        FDL.d(LOG_TAG, GO_IDLE + reason);
        // Removes any earlier timer, so at most one CMD_TIMER_EXPIRED is pending.
        mHandler.removeMessages(CMD_TIMER_EXPIRED);

        if (mEnabled) {

            // Check the commands queue immediately if PB received

            if (mPendingPB) {

                sendCmdReqWithConnectionCheck();
                mPendingPB = false;

                // Set command check timer normally, if PB is not pending
            } else {

                // Set the idle timer
                Message msg = Message.obtain(mHandler, CMD_TIMER_EXPIRED);
                long delay = mSlowPeriod;
                long currentDeviceTime = TimeUtils.getTimeInMs();
                StringBuilder builder = new StringBuilder();
                builder.append(GO_IDLE_).append(delay).append(" ").append(CURRENT_DEVICE_TIME).append(currentDeviceTime);
                FDL.d(LOG_TAG, builder.toString());
                // Records the unadjusted period. The actual delay is chosen below by
                // getSelectedTime and can differ.
                meterStatus.setCmdQueueNextOperation(mContext, currentDeviceTime + delay);

                long currentTimeMillis = System.currentTimeMillis();
                // With no recorded attempt the default is "now", so the elapsed time is 0.
                long timeFromLastAttempt = currentTimeMillis - tdcpParams.getLongPref(mContext, "last_cmd_check_attempt", currentTimeMillis);
                long cmdCheckMaxSinceMeterOnCreate = tdcpParams.getLongPref(mContext, "cmd_check_max_since_meter_on_create", 0);
                long cmdCheckTotalSinceMeterOnCreate = tdcpParams.getLongPref(mContext, "cmd_check_total_since_meter_on_create", 0);

                delay = MeterSdk.getSelectedTime(delay, timeFromLastAttempt, cmdCheckTotalSinceMeterOnCreate, cmdCheckMaxSinceMeterOnCreate, builder);

                mHandler.sendMessageDelayed(msg, delay);

                // We are good to go
                setState(CommandQueueState.IDLE);
            }

        } else {
            // Command queue receiver is disabled, reset pending cmd flag
            mPendingPB = false;

            // We are good to go in the disabled state
            setState(CommandQueueState.DISABLED);
            meterStatus.clearCmdQueueNextOperation(mContext);
        }
    }

    private void goToRetry() {

        // Check the commands, but only if command queue receiver is enabled
        String reason = GO_TO_RETRY + mRetryCount;
        FDL.d(LOG_TAG, reason);

        mCommandId = -1;
        mPendingCmds = 0;
        mPendingPB = false;

        // Retry budget: a negative count means no retry run is active, so it starts from
        // mMaxRetryCount. With mMaxRetryCount = 3 the count goes 2, 1, 0 with a timer each time,
        // and the fourth call reaches -1 and falls back to idle. With mMaxRetryCount = 0 the first
        // call goes straight to idle.
        if (mRetryCount < 0) {
            mRetryCount = mMaxRetryCount;
        }

        mRetryCount--;
        if (mRetryCount < 0) {
            goToIdle(reason);
            // we have to add return here, so we don't have to nest next block in else of this if
            return;
        }

        // Handle the retry timer
        mHandler.removeMessages(CMD_TIMER_EXPIRED);

        if (mEnabled) {

            FDL.d(LOG_TAG, GO_TO_RETRY_ + mRetryPeriod);

            // Set the timer
            Message msg = Message.obtain(mHandler, CMD_TIMER_EXPIRED);
            mHandler.sendMessageDelayed(msg, mRetryPeriod);

            // We are good to go
            setState(CommandQueueState.IN_RETRY);

        } else {
            // Command queue receiver is disabled, reset retry count
            mRetryCount = mMaxRetryCount;

            // We are good to go in the disabled state
            setState(CommandQueueState.DISABLED);
        }
    }

    /**
     * Process command.
     * @param payload  Command payload.
     */
    public void processCommand(String payload) {

        FDL.d(LOG_TAG, PROCESS_COMMAND + payload);

        Message msg = Message.obtain(mHandler, CMD_RECEIVED);
        // A null payload makes checkQueue take the retry path.
        msg.obj = payload;
        mHandler.sendMessage(msg);
    }

    private void setState(CommandQueueState state) {

        FDL.d(LOG_TAG, SET_STATE + STATES[state.ordinal()]);
        mState = state;
    }
}
