/*
 * Runs meter-engine messages and server commands through one Android Handler and turns each into
 * state-machine calls, network requests, service restarts and acknowledgements. In a message, what
 * selects a MeterSdkMessageType. TDCP_COMMAND messages carry a command code in arg1 and a command
 * id in arg2, and pass the state machine's accept and ack checks before reaching processCommand,
 * which starts a send object and passes it this handler. ACK_* messages carry a Boolean failure
 * flag in obj, usually with the command id in arg1. The state machine field starts as a sentinel:
 * createComponents must run before startComponents, and stopComponents or destroyComponents put
 * the sentinel back.
 */
package com.torvetia.meter.tdcp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.meter.MeterEngineStateMachine;
import com.torvetia.meter.MeterEngineStateMachineInterface;
import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterSdkWrapper;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.net.ConnectionTracker;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.EventLogRequestListener;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.TimeUtils;

/**
 * The MeterEngineHandler class is used to control and manage all of the command
 * processing.
 */
public class MeterEngineHandler {

    /**
     * Prefix for every log line from this class, including those from its anonymous handler and
     * runnables.
     */
    private final String LOG_TAG = "NMS:" + MeterEngineHandler.class.getSimpleName();
    /**
     * Context passed to preferences, status, network checks and every send object. It is set once
     * in the constructor and never replaced.
     */
    private final Context mContext;
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final CommandDataProcessor commandDataProcessor = CommandDataProcessor.getInstance();
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final TdcpFormatFactory tdcpFormatFactory = TdcpFormatFactory.getInstance();
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final EulaNames eulaNames = EulaNames.getInstance();
    private final MeterSdkParams mParams = MeterSdkParams.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final PLVUtil plvUtil = PLVUtil.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final MeterStatus meterStatus = MeterStatus.getInstance();
    /**
     * Log message prefixes. The handler and processCommand build their own local copies of several
     * of these strings.
     */
    private final String PROCESS_COMMAND_ = "processCommand: ";
    private final String PROCESS_COMMAND_SUCCESS_ = "processCommand - success: ";
    private final String PROCESS_COMMAND_ERROR_ = "processCommand: Error!: ";
    private final String STARTUP_MESSAGE_RECEIVED = "processCommand - STARTUP message received, remainTryCount = ";
    private final String PROCESS_COMMAND_WITH_NULL_METER_ENGINE_STATE = "processCommand - with null MeterEngineStateMachine";
    private final String START_COMPONENTS = "startComponents - starting";
    private final String START_COMPONENTS_UNABLE = "startComponents - unable to start with MeterEngineStateMachine";
    private final String HEARTBEAT_POST_FAILURE = "Heartbeat post failure.";
    private final String STOP_COMPONENTS = "stopComponents";
    private final String UNABLE_TO_STOP_COMPONENTS = "stopComponents - unable to stop with MeterEngineStateMachine";
    private final String DESTROY_COMPONENTS = "destroyComponents";
    private final String PROCESS_ACK_REG = "processAckReg";
    private final String NO_ACK_REG_ON_REG_FROM_PLV = "handleMessage - Not sending ACK_REG to server from registration from on PLV";
    private final String ATTEMPTED_TO_PROCESS_DATA_IN_METER_OFF_STATE = "processCommand - Attempted to process data collection when in meter off state";
    private final String NOT_PROCESSING_COMMAND_IN_EULA_STATE = "In Eula State we do not process this command: ";

    /**
     * Number of STARTUP attempts. The count travels in arg1 and drops by one on each retry, so
     * start is tried at most 25 times.
     */
    private final int MAX_START_TRIES = 25;
    /**
     * Sentinel that stands for "no state machine". Calls on mStateMachine never need a null check,
     * and lifecycle methods test for it by identity (==), not with equals.
     */
    private final MeterEngineStateMachineInterface NULL_METER_ENGINE_STATE_MACHINE = new MeterEngineStateMachineInterface();
    /**
     * Created in the constructor around this handler. It is the sink for acknowledgements,
     * piggy-back fetches and queued or SMS-style commands.
     */
    private final CommandHandler mCommandHandler;
    private final MeterSdkWrapper meterSdkWrapper;
    /**
     * Current state machine. It holds the sentinel until createComponents replaces it, and
     * stopComponents or destroyComponents restore it.
     */
    private MeterEngineStateMachineInterface mStateMachine = NULL_METER_ENGINE_STATE_MACHINE;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so that thread must have one. Every message, including the delayed self-posts below,
     * is then handled in order on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mMeterEngineHandler = new Handler() {

        // Handles one message per call, on the handler's thread. The outer catch logs any
        // exception and drops the message. This covers a ClassCastException or a
        // NullPointerException from unboxing a missing Boolean obj, so one bad message does not
        // stop the queue.
        @Override
        public void handleMessage(Message msg) {
            try {
                final MeterSdkMessageType messageType = MeterSdkMessageType.convert((msg.what));
                // Reused buffer for log text. Each case clears it with delete(0, length) before
                // writing a new line.
                final StringBuilder ret = new StringBuilder();
                final String MessageTypeString = messageType.toString();
                final String TDCP_COMMAND = "handleMessage: ";
                final String PROCESS_COMMAND_SUCCESS = "processCommand - success: ";
                final String PROCESS_COMMAND_ERROR = "processCommand: Error!: ";
                ret.append(TDCP_COMMAND + MessageTypeString + msg.toString());
                FDL.d(LOG_TAG, ret.toString());
                switch (messageType) {
                    case SELFSTOP_MSG:
                        break;
                    case ACK_RESET:
                        // A true obj flags a failed reset acknowledgement. The error is recorded
                        // in meter status, but the reset sequence below still runs either way.
                        if ((Boolean) msg.obj) {
                            ret.delete(0, ret.length());
                            ret.append(PROCESS_COMMAND_ERROR + MessageTypeString);
                            FDL.d(LOG_TAG, ret.toString());
                            StringBuilder errorMsg = new StringBuilder();
                            meterStatus.setErrorOccurred(mContext, ret.toString(), errorMsg);
                        } else {
                            ret.delete(0, ret.length());
                            ret.append(PROCESS_COMMAND_SUCCESS + MessageTypeString);
                            FDL.d(LOG_TAG, ret.toString());
                        }
                        // For ACK_* messages arg1 holds the id of the command being acknowledged.
                        // That is why handleAcknowledge reads arg1 here and arg2 in the
                        // TDCP_COMMAND case.
                        mCommandHandler.handleAcknowledge(msg.arg1);
                        // Stop component
                        meterSdkWrapper.stopService();

                        // Start component
                        mStateMachine.onReceivedReset();
                        // The service is stopped, the state machine is told about the reset, and
                        // the service is started again in that order, so it restarts against the
                        // reset state.
                        meterSdkWrapper.startService();

                        // Chooses which screen follows a reset. It defaults to "login"; "main"
                        // opens the main UI, and any other stored value opens neither screen.
                        final String resetViewResult = mParams.getStringPref(mContext, "reset_view_result", "login");
                        ret.delete(0, ret.length());
                        ret.append("reset_view_result" + resetViewResult);
                        FDL.d(LOG_TAG, ret.toString());
                        if (resetViewResult.compareTo("login") == 0) {
                            meterSdkWrapper.showSignInUI(mContext);
                        } else if (resetViewResult.compareTo("main") == 0) {
                            meterSdkWrapper.showMainUI();
                        }
                        break;
                    case UNINSTALL_RETRY:
                        break;
                    case ACK_UNINSTALL:
                        // Retry in a while unless the uninstall ack returned 200.
                        if (msg.arg2 != 200) {
                            // A non-200 result posts UNINSTALL_RETRY after 300000 ms, which is
                            // five minutes.
                            mMeterEngineHandler.sendEmptyMessageDelayed(MeterSdkMessageType.UNINSTALL_RETRY.getValue(), 300000);
                        } else {
                            // With a 200 result the user is shown the system uninstall prompt for
                            // a fixed package. FLAG_ACTIVITY_NEW_TASK is required because the
                            // activity starts from a non-Activity context.
                            Intent uninstall = new Intent(Intent.ACTION_DELETE);
                            uninstall.setData(Uri.parse("package:com.torvetia.odm"));
                            uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(uninstall);
                        }
                        break;
                    case ACK_ACK_REG:
                    case ACK_ACK_CONFIG:
                    case ACK_GO_SILENT:
                    case ACK_GET_PARAM:
                    case ACK_SET_PARAM:
                    case ACK_GET_EVENT_LOG:
                    case ACK_STATUS:
                    case ACK_METER:
                        // Shared handling for simple acknowledgements. A true obj records an error
                        // whose details are added to ret, and false only logs success. The command
                        // handler is told about arg1 in both cases.
                        if ((Boolean) msg.obj) {
                            final String ackError = PROCESS_COMMAND_ERROR + MessageTypeString;
                            FDL.d(LOG_TAG, ackError);
                            meterStatus.setErrorOccurred(mContext, ackError, ret);
                        } else {
                            FDL.d(LOG_TAG, PROCESS_COMMAND_SUCCESS + MessageTypeString);
                        }
                        mCommandHandler.handleAcknowledge(msg.arg1);
                        break;

                    case ACK_GETFDL:
                        ret.delete(0, ret.length());
                        ret.append(PROCESS_COMMAND_SUCCESS + MessageTypeString);
                        FDL.d(LOG_TAG, ret.toString());
                        mCommandHandler.handleAcknowledge(msg.arg1);
                        break;
                    case TDCP_COMMAND:
                        // Here arg1 is the command code and arg2 the command id, matching how
                        // processCommand reads cmdId.
                        final TdcpCommand cmd = TdcpCommand.convert(msg.arg1);
                        ret.delete(0, ret.length());
                        ret.append(TDCP_COMMAND + cmd.toString());
                        FDL.d(LOG_TAG, ret.toString());
                        final String PROCESS_COMMAND_IN_EULA_STATE_FOR_COMMAND = "In Eula State we do not process this command: ";
                        // In companion mode the state machine's checks are skipped and every
                        // command goes straight to processCommand.
                        if (!mParams.getBoolPref(mContext, "companion_mode", false)) {
                            if (mStateMachine.isOkToAcceptCommand(cmd)) {
                                processCommand(cmd, msg);
                            } else {
                                // A command the current state won't run may still be answered. An
                                // ack is posted with result flag "1" and the current state and
                                // status, and the command is marked acknowledged by its id in
                                // arg2. Otherwise it is only logged.
                                if (mStateMachine.isOkToAckCommand(cmd)) {
                                    final String cmdString = cmd.toString();
                                    final int cmdId = msg.arg2;
                                    String status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false,
                                            false);
                                    final String resultFlag = "1";
                                    final String state = mStateMachine.getMeterState(mContext).toString();
                                    TdcpSendPost tdcpSendPost = new TdcpSendPost();
                                    tdcpSendPost.startAck(mContext, mMeterEngineHandler, null, cmd, cmdString, cmdId, state, resultFlag, status);
                                    mCommandHandler.handleAcknowledge(msg.arg2);
                                } else {
                                    ret.delete(0, ret.length());
                                    ret.append(PROCESS_COMMAND_IN_EULA_STATE_FOR_COMMAND + cmd);
                                    FDL.d(LOG_TAG, ret.toString());
                                }
                            }
                        } else {
                            processCommand(cmd, msg);
                        }
                        break;

                    // arg1 carries a piggy-back queue size for the command handler. The null check
                    // is extra, since mCommandHandler is final and set in the constructor.
                    case PB_CMD_QUEUE_SIZE:
                        // Check for and start fetching piggy back commands
                        if (mCommandHandler != null) {
                            mCommandHandler.handlePiggyBack(msg.arg1);
                        }
                        break;
                    case LOG_UPLOADED:
                        // Notify the command handler that a log has been uploaded
                        if (mCommandHandler != null) {
                            mCommandHandler.logUploaded();
                        }
                        break;
                    case FORCE_CHECK_CQ:
                        mCommandHandler.forceCheckCommandQueue();
                        break;
                    case DISABLE_CQ:
                        // arg1 acts as a boolean flag: any non-zero value enables disabling.
                        // LIMIT_CQ below reads arg1 the same way.
                        mCommandHandler.handleDisable((msg.arg1 != 0));
                        break;
                    case LIMIT_CQ:
                        mCommandHandler.handleLimited((msg.arg1 != 0));
                        break;
                    case PROCESS_CQ_COMMAND:
                        // obj must be non-null here, because toString on null throws and the outer
                        // catch drops the message.
                        mCommandHandler.processCommand(msg.obj.toString());
                        break;
                    case ACK_CHECK_FOR_CMDS:
                        // Only a true obj makes the command handler process commands, and it then
                        // passes null rather than a command string.
                        if ((Boolean) msg.obj) {
                            mCommandHandler.processCommand(null);
                        }
                        break;
                    case COMMAND_CONFIG_CHANGED:
                        mCommandHandler.configHasChanged();
                        break;
                    case ACK_HEARTBEAT:
                        if (mContext != null) {
                            final Boolean status = (Boolean) msg.obj;
                            // A true obj means the heartbeat post failed. Meter status records
                            // both the heartbeat failure and a general error, and the state
                            // machine is told the operation failed.
                            if (status) {
                                final String heartbeatError = PROCESS_COMMAND_ERROR + HEARTBEAT_POST_FAILURE;
                                FDL.d(LOG_TAG, heartbeatError);
                                meterStatus.setHeartbeatFailed(mContext);
                                meterStatus.setErrorOccurred(mContext, heartbeatError, ret);
                                mStateMachine.operationFailed();
                            } else {
                                FDL.d(LOG_TAG, PROCESS_COMMAND_SUCCESS + MessageTypeString);
                                // On success the state machine returns a pulse time. -1 means
                                // there is nothing to record, so handleHeartbeatAck is skipped.
                                long pulseTime = mStateMachine.operationSuccessful();
                                if (pulseTime != -1) {
                                    meterStatus.handleHeartbeatAck(mContext, pulseTime);
                                }
                            }
                        }
                        break;
                    case ACCEPT_EULA:
                        boolean isEulaAccepted = eulaUtil.isEulaAccepted(mContext);
                        boolean isEulaUnregistered = plvUtil.isUnregistered(mContext, mStateMachine.getMeterState(mContext));
                        // The registration-ack sequence in processAckReg runs only when the EULA
                        // is accepted and the device does not count as unregistered in the current
                        // meter state.
                        if (isEulaAccepted && !isEulaUnregistered) {
                            processAckReg();
                        }
                        break;
                    case ACK_CONFIG:
                    case ACK_REG:
                        // Registration or config acks update the state machine and both config
                        // listeners, then fall through to the shared download-result code. On
                        // success, onReceivedReg therefore runs a second time there.
                        mStateMachine.onReceivedReg();
                        mCommandHandler.configHasChanged();
                        mStateMachine.configHasChanged();
                        // fall through to send the ack
                    case ACK_THIRDPARTY:
                    case ACK_HTTPFILTERLIST:
                    case ACK_FILE_DIRECTORY:
                        // For all five cases a true obj means the file download failed. The log is
                        // sent with the "config" tag and the error is recorded; false counts as
                        // success.
                        final Boolean status = (Boolean) msg.obj;
                        if (status) {
                            FDL.d(LOG_TAG, "processCommand: Error!: " + " Download config file failed.");
                            FDL.sendFDL(mContext, "config");
                            meterStatus.setErrorOccurred(mContext, "Config File download failure.", ret);
                        } else {
                            FDL.d(LOG_TAG, "processCommand: Config file download success.");
                            mStateMachine.onReceivedReg();
                        }
                        // Only ACK_REG and ACK_CONFIG map to a reply command. The three
                        // file-download messages keep UNKNOWN.
                        TdcpCommand tdcpCmd = TdcpCommand.UNKNOWN;
                        tdcpCmd = messageType == MeterSdkMessageType.ACK_REG ? TdcpCommand.TDCP_CMD_REG_ACK : tdcpCmd;
                        tdcpCmd = messageType == MeterSdkMessageType.ACK_CONFIG ? TdcpCommand.TDCP_CMD_CONFIG_ACK : tdcpCmd;
                        final int commandId = msg.arg1;
                        final int pendingConfigRegCount = msg.arg2;
                        String resultFlag;
                        // The result flag is "1" on failure and "0" on success, which is the
                        // reverse of the obj flag's meaning as a string.
                        if (status) {
                            resultFlag = "1";
                        } else {
                            resultFlag = "0";
                        }
                        String status3 = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false,
                                false);
                        String statemachineState = mStateMachine.getMeterState(mContext).toString();
                        boolean ackReg = (messageType == MeterSdkMessageType.ACK_REG);
                        // arg2 == -1 marks an ACK_REG raised locally by processAckReg, not by a
                        // server command. For example, processAckReg posts arg2 = -1, so no reply
                        // is sent to the server, while the state updates above still run.
                        boolean noAutoAckExpected = (pendingConfigRegCount == -1);
                        if (ackReg && noAutoAckExpected) {
                            FDL.d(LOG_TAG, NO_ACK_REG_ON_REG_FROM_PLV);
                        } else {
                            TdcpSendPost tdcpSendPost = new TdcpSendPost();
                            tdcpSendPost.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, tdcpCmd, commandId, statemachineState, resultFlag, status3);
                        }
                        break;
                    case ACK_UNREG:
                        if ((Boolean) msg.obj) {
                            ret.delete(0, ret.length());
                            ret.append(PROCESS_COMMAND_ERROR + MessageTypeString);
                            FDL.d(LOG_TAG, ret.toString());
                            StringBuilder errorMsg = new StringBuilder();
                            meterStatus.setErrorOccurred(mContext, ret.toString(), errorMsg);
                        } else {
                            ret.delete(0, ret.length());
                            ret.append(PROCESS_COMMAND_SUCCESS + MessageTypeString);
                            FDL.d(LOG_TAG, ret.toString());
                        }
                        mCommandHandler.handleAcknowledge(msg.arg1);
                        // Stop component
                        meterSdkWrapper.stopService();
                        mStateMachine.onReceivedUnreg();
                        // Start component
                        meterSdkWrapper.startService();
                        break;

                    case ACK_SETODM_PARAM:
                        if ((Boolean) msg.obj) {
                            ret.delete(0, ret.length());
                            ret.append(PROCESS_COMMAND_ERROR + MessageTypeString);
                            FDL.d(LOG_TAG, ret.toString());
                        } else {
                            ret.delete(0, ret.length());
                            ret.append(PROCESS_COMMAND_ + MessageTypeString);
                            FDL.d(LOG_TAG, ret.toString());
                        }
                        break;

                    case STARTUP:
                        // arg1 counts remaining attempts. startComponents posts the first one with
                        // 25, and each failed attempt re-posts with one less after 1000 ms, until
                        // a message holding 1 fails and the loop ends.
                        final int remainTryCount = msg.arg1;
                        FDL.d(LOG_TAG, STARTUP_MESSAGE_RECEIVED + remainTryCount);
                        // start() is tried first, and isRunning() is checked only if start returns
                        // false. Either being true counts as started, and the command handler is
                        // then started once.
                        if (!(mStateMachine.start() || mStateMachine.isRunning())) {
                            if (remainTryCount > 1) {
                                // The Looper recycles a message once handleMessage returns, so the
                                // retry posts a copy rather than msg itself.
                                Message dupMessage = Message.obtain(msg);
                                dupMessage.arg1 = remainTryCount - 1;
                                mMeterEngineHandler.sendMessageDelayed(dupMessage, 1000);
                            }
                        } else {
                            mCommandHandler.start(mContext, meterSdkWrapper.getPackageName());
                        }
                        break;

                    case EMULATE_EULA_UPDATE:
                        FDL.d(LOG_TAG, PROCESS_COMMAND_ + MessageTypeString);

                        // Builds an artificial config command from arg1 and sets a preference that
                        // marks EULA-update emulation before the command is run.
                        final String fakeEulaUpdateCommand = TdcpFormatFactory.getInstance().getTdcpGetConfig().getFakeMessage(mContext, msg.arg1);
                        mParams.putBoolPref(mContext, "eula.update.emulation", true);
                        // The built command is passed to the command handler on a separate thread,
                        // not on the handler thread. Exceptions there are reported and swallowed
                        // inside run.
                        final Runnable fakeEulaRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mCommandHandler.handleSmsCommand("", fakeEulaUpdateCommand);
                                } catch (Exception e) {
                                    crashlyticsUtil.e("NMS:" + MeterEngineHandler.class.getSimpleName() + ":Runnable", "Exception", e);
                                }
                            }
                        };
                        NielsenThreadFactory.getInstance().getInstance(fakeEulaRunnable, ("NMS:" + MeterEngineHandler.class.getSimpleName() + ":Runnable")).start();
                        break;
                    default:
                        // Any other type goes to Handler's default handleMessage, which does
                        // nothing.
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Field initialisers run before this body, so mMeterEngineHandler already exists when the
     * CommandHandler is given it.
     */
    public MeterEngineHandler(Context context, MeterSdkWrapper meterSdkWrapper) {
        super();
        FDL.d(LOG_TAG, LOG_TAG);
        mContext = context;
        mCommandHandler = new CommandHandler(context, mMeterEngineHandler);
        this.meterSdkWrapper = meterSdkWrapper;
    }

    /**
     * Runs one accepted server command. Most cases first check connectivity. When online, they
     * start a send object with this handler, the command id from arg2, the meter state and a
     * status message. When offline, they store a copy of the message with the connection tracker,
     * under the command's name.
     */
    protected void processCommand(TdcpCommand command, Message msg) throws Exception {
        final TdcpCommand cmd = command;
        final String PROCESS_COMMAND_WITH_NULL_METER_ENGINE_STATE_TDCP = "processCommand - with null MeterEngineStateMachine";
        // With the sentinel still in place the command is only logged and then run anyway, against
        // the sentinel's methods.
        if (mStateMachine == NULL_METER_ENGINE_STATE_MACHINE) {
            FDL.d(LOG_TAG, PROCESS_COMMAND_WITH_NULL_METER_ENGINE_STATE_TDCP);
        }
        final int cmdId = msg.arg2;
        final StringBuilder result = new StringBuilder();
        final String PROCESS_COMMAND = "processCommand: ";
        result.append(PROCESS_COMMAND + cmd.toString() + msg.toString());
        FDL.d(LOG_TAG, result.toString());
        switch (cmd) {
            case TDCP_CMD_REG:
                // Do reg
                if (networkUtil.isConnectionAvailable(mContext)) {
                    // For registration, obj carries the unique id sent with the request. Config
                    // (below) sends null there, and both pass 60000 as the last argument.
                    final String uniqueId = (String) msg.obj;
                    TdcpSendGet tdcpSend = new TdcpSendGet();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, uniqueId, 60000);
                } else {
                    // A copy is stored because msg is recycled after dispatch. The tracker keeps
                    // it under the command's name.
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_CONFIG:
                if (networkUtil.isConnectionAvailable(mContext)) {
                    TdcpSendGet tdcpSend = new TdcpSendGet();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, null, 60000);
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_UNINSTALL:
                break;
            case TDCP_CMD_RESET:
            case TDCP_CMD_UNREG:
                // Unreg
                if (networkUtil.isConnectionAvailable(mContext)) {
                    // Reset and unregister share one path, which sends a reply with result flag
                    // "0", the current state and status.
                    String status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false, false);
                    final String resultFlag = "0";
                    final String state = mStateMachine.getMeterState(mContext).toString();
                    TdcpSendPost tdcpSend = new TdcpSendPost();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, state, resultFlag, status);
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_GETPARAM:
                // Get parms
            case TDCP_CMD_STATUS:
                // Get status
                if (networkUtil.isConnectionAvailable(mContext)) {
                    String status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false, false);
                    String resultFlag = "0";
                    final String state = mStateMachine.getMeterState(mContext).toString();
                    TdcpSendPost tdcpSend = new TdcpSendPost();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, state, resultFlag, status);
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_SETPARAM:
                // Set params
                if (networkUtil.isConnectionAvailable(mContext)) {
                    // Reports whether any parameter was applied. The result flag is "1" if
                    // something was processed and "0" otherwise.
                    final boolean processedSomething = commandDataProcessor.processSetParam(mContext, meterSdkWrapper.getPackageName(), mStateMachine, msg);
                    String resultFlag;
                    if (processedSomething) {
                        resultFlag = "1";
                    } else {
                        resultFlag = "0";
                    }
                    String status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false, false);
                    final String state = mStateMachine.getMeterState(mContext).toString();
                    TdcpSendPost tdcpSend = new TdcpSendPost();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, state, resultFlag, status);
                    // The reply is started first. Only when nothing was processed is the message
                    // then handed to the command data processor's general handler.
                    if (!processedSomething) {
                        commandDataProcessor.handle(mStateMachine, msg);
                    }
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_GETFDL:
                getFdl(cmdId);
                break;
            case TDCP_CMD_GOSILENT:
                // GoSilent
                if (networkUtil.isConnectionAvailable(mContext)) {
                    final String goSilent = (String) msg.obj;
                    String onOffResult;
                    String status;
                    // A missing on/off value logs a new exception and leaves the switch with no
                    // reply sent. The meter on/off case below does the same.
                    if (goSilent == null) {
                        FDL.e(LOG_TAG, "Exception", new Exception());
                        break;
                    }
                    final boolean b = booleanUtil.toBoolean(goSilent);
                    // The flag sent back is "1" when the state machine reports the change as taken
                    // and "0" otherwise.
                    if (mStateMachine.onReceivedGoSilent(b)) {
                        onOffResult = "1";
                    } else {
                        onOffResult = "0";
                    }
                    status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false, false);
                    final String state = mStateMachine.getMeterState(mContext).toString();
                    TdcpSendPost tdcpSend = new TdcpSendPost();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, state, onOffResult, status);
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_METER:
                // Meter on/off
                if (networkUtil.isConnectionAvailable(mContext)) {
                    final String meterOn = (String) msg.obj;
                    String onOffResult;
                    String status;
                    if (meterOn == null) {
                        FDL.e(LOG_TAG, "Exception", new Exception());
                        break;
                    }
                    final boolean b = booleanUtil.toBoolean(meterOn);
                    if (mStateMachine.onReceivedMeter(b)) {
                        onOffResult = "1";
                    } else {
                        onOffResult = "0";
                    }
                    status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false, false);
                    final String state = mStateMachine.getMeterState(mContext).toString();
                    TdcpSendPost tdcpSend = new TdcpSendPost();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, state, onOffResult, status);
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            case TDCP_CMD_GETEVENTLOG:
                // Get event log
            case TDCP_CMD_SENDEVENTLOG:
                // Event-log requests skip the connectivity check but are refused while the meter
                // is off. For both commands the work runs on a separate thread.
                if (mStateMachine.getMeterState(mContext) != MeterSdkState.ODM_METER_STATE_METER_OFF) {
                    final Runnable eventLogRunnable = new Runnable() {
                        private final String TAG = "NMS:" + MeterEngineHandler.class.getSimpleName() + ":Runnable";
                        @Override
                        public void run() {
                            try {
                                EventLogRequestListener eventLogRequestListener = new EventLogRequestListener(mContext, meterSdkWrapper.getPackageName(),
                                        new EventLogWithAckResponseVisitorBuilder(cmdId, mMeterEngineHandler));
                                // Posts collected data through a listener that builds a response
                                // visitor from the command id and this handler. Afterwards an
                                // event-log ack is sent, even for a SENDEVENTLOG command.
                                MeterSdkCollector.getInstance(mContext).postDatatoServer(1, eventLogRequestListener, meterSdkWrapper.getPackageName(), false);
                                sendAck(TdcpCommand.TDCP_CMD_GETEVENTLOG_ACK, cmdId);
                            } catch (Exception e) {
                                FDL.e(TAG, "Exception", e);
                            }
                        }
                    };

                    NielsenThreadFactory.getInstance().getInstance(eventLogRunnable, "NMS:" + MeterEngineHandler.class.getSimpleName()).start();
                } else {
                    FDL.w(LOG_TAG, ATTEMPTED_TO_PROCESS_DATA_IN_METER_OFF_STATE);
                }

                break;
            case TDCP_CMD_GET_HEARTBEAT:
                // Get heartbeat
            case TDCP_CMD_HEARTBEAT:
                // Send Heartbeat
                if (networkUtil.isConnectionAvailable(mContext)) {
                    // Reason code 2 without a reason is a get-heartbeat request, 3 means the EULA was accepted
                    String reason;
                    if (msg.arg2 == 2 && msg.obj == null) {
                        reason = ITAMHeartbeatUtil.EMMHeartbeatReason.GET_HEARTBEAT.toString();
                    } else if (msg.arg2 == 3) {
                        reason = ITAMHeartbeatUtil.EMMHeartbeatReason.ACCEPT_EULA.toString();
                    } else {
                        // With any other reason code, obj supplies the reason string.
                        // processAckReg uses this by posting arg2 = 2 with a named reason, such as
                        // device selection, that is not replaced by the get-heartbeat default.
                        reason = (String) msg.obj;
                    }
                    result.delete(0, result.length());
                    result.append("heartbeat" + " reason: " + msg.arg2);
                    FDL.d(LOG_TAG, result.toString());
                    TdcpSendHeartbeatPost tdcpSend = new TdcpSendHeartbeatPost();
                    tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, reason);
                } else {
                    connectionTracker.setCmdMessage(Message.obtain(msg), cmd.toString());
                }
                break;
            default:
                // The error report uses arg1, the raw command code, because an unrecognised code
                // may not convert to a named command.
                crashlyticsUtil.e(LOG_TAG, PROCESS_COMMAND_ + "Unknown or unimplemented SMS command: " + msg.arg1, new Exception());
                break;
        }
    }

    /**
     * The ack is sent before the log is force-flushed and sent with the "get" tag, so the server
     * reply does not wait on the log upload.
     */
    private void getFdl(int cmdId) {
        sendAck(TdcpCommand.TDCP_CMD_GETFDL_ACK, cmdId);
        FDL.forceSending(mContext);
        FDL.sendFDL(mContext, "get");
    }

    /**
     * Sends an ack for the given command with result flag "0", the current meter state and a fresh
     * status message.
     */
    private void sendAck(TdcpCommand cmd, int cmdId) {
        String status = tdcpFormatFactory.getMeterStatus().getStatusMsg(mContext, meterStatus, false, false, false, false);
        final String state = mStateMachine.getMeterState(mContext).toString();
        TdcpSendPost tdcpSend = new TdcpSendPost();
        tdcpSend.start(mContext, meterSdkWrapper.getPackageName(), mMeterEngineHandler, cmd, cmdId, state, "0", status);
    }

    /**
     * Must run before startComponents, because startComponents does nothing while the sentinel is
     * in place.
     */
    public void createComponents(Context context) {
        mStateMachine = new MeterEngineStateMachine(context, meterSdkWrapper.getPackageName(), mMeterEngineHandler);
    }

    /**
     * Sets up the state machine now and posts the first STARTUP after 2000 ms, with 25 tries left.
     */
    public void startComponents() {
        if (mStateMachine != NULL_METER_ENGINE_STATE_MACHINE) {
            FDL.d(LOG_TAG, START_COMPONENTS);
            mStateMachine.initStateMachine();
            Message startMsg = Message.obtain(mMeterEngineHandler, MeterSdkMessageType.STARTUP.getValue());
            startMsg.arg1 = MAX_START_TRIES;

            mMeterEngineHandler.sendMessageDelayed(startMsg, 2000);
        } else {
            FDL.w(LOG_TAG, START_COMPONENTS_UNABLE);
        }
    }

    /**
     * Pending STARTUP retries are removed first, so a queued retry cannot restart a stopped
     * machine. If b is true the machine is reset before it stops, and the sentinel is restored
     * afterwards.
     */
    public void stopComponents(boolean b) {
        mMeterEngineHandler.removeMessages(MeterSdkMessageType.STARTUP.getValue());
        if (mStateMachine != NULL_METER_ENGINE_STATE_MACHINE) {
            if (b) {
                mStateMachine.reset();
            }
            mStateMachine.stop();
            FDL.d(LOG_TAG, STOP_COMPONENTS);
            mStateMachine = NULL_METER_ENGINE_STATE_MACHINE;
        } else {
            FDL.d(LOG_TAG, UNABLE_TO_STOP_COMPONENTS);
        }
    }

    /**
     * Unlike stopComponents, reset and stop run without checking for the sentinel, so they reach
     * the sentinel itself when no machine was created.
     */
    public void destroyComponents() {
        mMeterEngineHandler.removeMessages(MeterSdkMessageType.STARTUP.getValue());
        mStateMachine.reset();
        mStateMachine.stop();
        FDL.d(LOG_TAG, DESTROY_COMPONENTS);
        mStateMachine = NULL_METER_ENGINE_STATE_MACHINE;
    }

    /**
     * Gives other components the handler they use to post the message types handled above.
     */
    public Handler getMeterEngineHandler() {
        return mMeterEngineHandler;
    }

    /**
     * Reads the state from the sentinel as well when no state machine exists.
     */
    public MeterSdkState getMeterSdkState() {
        return mStateMachine.getMeterState(mContext);
    }

    /**
     * Converts the raw integer into a state-machine event before passing it on.
     */
    public void onReceivedStateEvent(final Integer event) {
        mStateMachine.onReceivedStateEvent(MeterEngineStateMachine.FSM_EVENTS.convert(event));
    }

    /**
     * Passes a raw command string to the command handler's SMS-command path, with an empty first
     * argument.
     */
    public void handleMessage(final String msg) {
        mCommandHandler.handleSmsCommand("", msg);
    }

    /**
     * Posts a locally raised, successful ACK_REG that updates state but sends no reply, then
     * queues heartbeats. The optional device-selection, EULA-one and EULA-two heartbeats go out at
     * 2, 6 and 10 seconds, and an accept-EULA heartbeat (arg2 = 3) always follows at 14 seconds.
     */
    public void processAckReg() {
        FDL.d(LOG_TAG, PROCESS_ACK_REG);
        final int TWO_SECOND = 2000;
        // obj false marks success, arg1 = 25 becomes the command id in the ACK_REG case, and arg2
        // = -1 stops the reply to the server.
        final Message sendAckReg = Message.obtain(mMeterEngineHandler, MeterSdkMessageType.ACK_REG.getValue(), false);
        sendAckReg.arg1 = MAX_START_TRIES;
        sendAckReg.arg2 = -1;
        mMeterEngineHandler.sendMessage(sendAckReg);
        if (mParams.getBoolPref(mContext, "show_device_list")) {
            final Message sendHeartbeat = Message.obtain(mMeterEngineHandler, MeterSdkMessageType.TDCP_COMMAND.getValue(), TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(), 2,
                    ITAMHeartbeatUtil.EMMHeartbeatReason.DEVICE_SELECTION.toString());
            mMeterEngineHandler.sendMessageDelayed(sendHeartbeat, 1 * TWO_SECOND);
        }

        if (eulaUtil.getEulaFullStatus(mContext).equals("accepted")) {
            final Message sendHeartbeat = Message.obtain(mMeterEngineHandler, MeterSdkMessageType.TDCP_COMMAND.getValue(), TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(), 2,
                    ITAMHeartbeatUtil.EMMHeartbeatReason.EULA_ONE.toString());
            mMeterEngineHandler.sendMessageDelayed(sendHeartbeat, 3 * TWO_SECOND);
        }

        if (mParams.getBoolPref(mContext, "isEulaTwoAvailable")) {
            // The flag is cleared before the heartbeat is queued, so the EULA-two heartbeat is
            // sent once per time the flag is set.
            mParams.putBoolPref(mContext, "isEulaTwoAvailable", false);
            final Message sendHeartbeat = Message.obtain(mMeterEngineHandler, MeterSdkMessageType.TDCP_COMMAND.getValue(), TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(), 2,
                    ITAMHeartbeatUtil.EMMHeartbeatReason.EULA_TWO.toString());

            mMeterEngineHandler.sendMessageDelayed(sendHeartbeat, 5 * TWO_SECOND);
        }

        final Message sendHeartbeat = Message.obtain(mMeterEngineHandler, MeterSdkMessageType.TDCP_COMMAND.getValue(), TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(), 3);
        mMeterEngineHandler.sendMessageDelayed(sendHeartbeat, 7 * TWO_SECOND);
    }

    /**
     * Passes the command unchanged to the command handler.
     */
    public void executeCommand(TdcsCommand command){
        mCommandHandler.executeCommand(command);
    }

}
