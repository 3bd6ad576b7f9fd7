package com.torvetia.meter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.tdcp.EulaConfigChangeListener;
import com.torvetia.meter.tdcp.MeterSdkMessageType;
import com.torvetia.meter.tdcp.TdcpCommand;
import com.torvetia.meter.utilities.MAFSessionUtil;
import com.torvetia.meter.utilities.MeterStateUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.EventMeterState;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;

/**
 * A state machine that keeps two states. The meter state is persisted under "meter_state" and
 * drives transitions. The output state is what other components see: it is stored under
 * "meter_state_output_string" and broadcast. The output state can be EULA while the meter state
 * still holds the state to return to.
 */
public class MeterEngineStateMachine extends MeterEngineStateMachineInterface
{
	private final String LOG_TAG = "NMS:MeterEngineStateMachine";

	public static enum FSM_EVENTS { EULA_UPDATED, METER_OFF, METER_ON, REG, SILENT_OFF, SILENT_ON, UNREG, RESET, PRIVACY_POLICY_LINKS, UNKNOWN;
		/**
		 * Cached once so that the array is not copied on every call, since values() returns a new
		 * array each time.
		 */
		private static final FSM_EVENTS [] values = FSM_EVENTS.values ();
		public static FSM_EVENTS convert (int i) {
			try {
				// Negative or out-of-range indexes fall into the catch and yield UNKNOWN.
				return values [i];
			} catch (Exception e) {}
			return FSM_EVENTS.UNKNOWN;
		}
	}

	private final MeterSdkNames mMeterSdkNames = MeterSdkNames.getInstance ();
	private final MeterSdkParams mMeterSdkParams = MeterSdkParams.getInstance ();

	private final EulaUtil mEulaUtil = EulaUtil.getInstance ();
	private final MeterSdkWrapperIntents mMeterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance ();
	private final MeterStateUtil mMeterStateUtil = MeterStateUtil.getInstance ();
	private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance ();
	private final MAFSessionUtil mafSessionUtil = MAFSessionUtil.getInstance ();

	private final String OUTPUT_STATE = "Meter not able to accept commands due to meter state. Just acknowledge. - mOutputState: ";
	private final String CMD = " cmd: ";
	private final String SET_OUTPUT_STATE = "setOutputState: ";
	private final String ON_RECEIVED_EULA_UPDATE = "onReceivedEulaUpdate";
	private final String ON_RECEIVED_REG = "onReceivedReg";
	private final String ON_RECEIVED_UNREG = "onReceivedUnreg - state: ";
	private final String ON_RECEIVED_RESET = "onReceivedReset - state: ";
	private final String SEND_HEARTBEAT_COMMAND = "sendHeartbeatCommand - reason: ";
	private final String STARTING = "Starting...";
	private final String EVALUATE_STATE_MACHINE = "EvaluateStateMachine: CurrentState=";
	private final String FSM_EVENT = ", fsm event=";
	private final String METER_WAS_REGISTERED = ", MeterWasRegistered=";
	private final String EVALUATE_STATE_MACHINE_NEXT_STATE = "EvaluateStateMachine: Next meter state = ";
	private final String OUTPUT_STATE_2 = ", Output state = ";
	private final String EVALUATE_STATE_MACHINE_NOT_RUNNING = "EvaluateStateMachine: State machine is not running!";
	private final String PARAM_HAS_CHANGED = "paramHasChanged - param: ";
	private final String METER_IS_INACTIVE = "paramHasChanged - Meter is inactive, ignoring...";
	private final String INIT_PERSISTENT_DEFAULTS = "initPersistentDefaults - mCurrentState: ";
	private final String SET_METER_STATE = "setMeterState: ";
	private final String CURRENTLY_IN_ = "Currently in ";
	private final String GO_TO_SILENT_STATE = "goToSilentState";
	private final String GO_TO_METER_OFF_STATE = "goToMeterOffState";
	private final String GO_TO_UNREG_STATE = "goToUnregState";
	private final String GO_TO_FULLY_FUNCTIONAL_STATE = "goToFullyFunctionalState - firstTime: ";
	private final String GO_TO_EULA = "goToEula";
	private final String START_HEARTBEAT = "startHeartbeat";
	private final String STOP_HEARTBEAT = "stopHeartbeat";
	private final String ALREADY = "Already ODM_METER_STATE_FULLY_FUNCTIONAL.";
	private final String ITAM_DENMARK_DOES_NOT_USE_METERS = "iTAM Denmark does not use meters";

	//state variables
	private final Context mContext;
	private final String packageName;
	private final Handler mHandler;
	private MeterSdkState mCurrentState = MeterSdkState.ODM_METER_STATE_UNREGISTER;
	private MeterSdkState mOutputState = mCurrentState;
	private boolean mRunning = false;
	//Event Handlers
	private Heartbeat mHeartbeat = null;
	private boolean stateChangedToFullyFunctionalFromAnotherState = false;

	private FSM_EVENTS processEventOnStart;

	/**
	 * Constructor
	 * 
	 * @param context		-An Android context
	 */
	public MeterEngineStateMachine (@NonNull Context context, String packageName, Handler handler) {
		FDL.d (LOG_TAG, "NMS:MeterEngineStateMachine");

		mContext = context;
		this.packageName = packageName;
		mHandler = handler;

		initializeDefaults ();
	}

	/**
	 * initialize the default values for State Machine
	 */
	private void initializeDefaults ()
	{
		//initialize states
		mRunning = false;

		//initialize persistent params
		initPersistentDefaults ();
	}

	/**
	 * Initialize parameter variables which persist to other classes
	 */
	private void initPersistentDefaults () {
		// The constructor compares the restored state against the UNREGISTER field default. The
		// loading level is announced only when the restored state differs from that default.
		MeterSdkState state = mCurrentState;
		mCurrentState = getMeterState (mContext);
		if (state != mCurrentState) {
			handleLoadingLevel (mCurrentState);
		}
		FDL.d (LOG_TAG, INIT_PERSISTENT_DEFAULTS + mCurrentState);
		//store and broadcast the restored output state
		setOutputState (mCurrentState	);
	}

	@Override
	public void initStateMachine () {
		//create the heartbeat handler only once
		if (mHeartbeat == null) {
			// mHeartbeat is created only here. After stop() clears it, heartbeat calls are no-ops
			// until initStateMachine runs again.
			mHeartbeat = new Heartbeat ();
			mHeartbeat.init (mContext, mHandler);
		}

		if (EulaConfigChangeListener.getInstance ().eulaUpdateOnUpgrade) {
			// The flag is cleared before the update is handled, so the update on upgrade is
			// processed once.
			EulaConfigChangeListener.getInstance ().eulaUpdateOnUpgrade = false;
			onReceivedEulaUpdate ();
		}
	}


	@Override
	public boolean start ()
	{
		//continue only if not running
		if (mRunning == false) {
			FDL.d (LOG_TAG, STARTING);				
			mRunning = true;

			//update to correct state
			evaluateStateMachine (FSM_EVENTS.UNKNOWN);

		}
		else {
			//update to correct state
			evaluateStateMachine (FSM_EVENTS.UNKNOWN);
		}

		if (processEventOnStart != null) {
			evaluateStateMachine (processEventOnStart);
			processEventOnStart = null;
		}

		return true;
	}

	@Override
	public void stop () {
		mRunning = false;
		stopHeartbeat ();
		mHeartbeat = null;
	}

	/**
	 * This resets all the values to default
	 */
	@Override
	public void reset () {
		// After a reset mRunning is false. Events are then only stored until start() is called
		// again.
		goToUnregState ();
		initializeDefaults ();
	}

	/**
	 * This returns the current values that was set to represent the current state of the service
	 * 
	 * @return MeterSdkState
	 */
	@Override
	public MeterSdkState getMeterState (Context context) {
		MeterSdkState defaultState = MeterSdkState.ODM_METER_STATE_UNREGISTER;
		int value = mMeterSdkParams.getIntPref (context, "meter_state");
		MeterSdkState state = MeterSdkState.convert (value);
		// Unrecognised stored values fall back to UNREGISTER.
		if (state == MeterSdkState.ODM_METER_STATE_UNKNOWN) {
			state = defaultState;
		}
		return state;
	}

	/**
	 * This sets the new meter state and stores in preferences
	 * 
	 * @param value		-This represents a MeterSdkState
	 */
	private void setMeterState (MeterSdkState value) {
		// Locks on this, so the comparison, the preference write and the field update happen
		// together for callers synchronizing on this instance.
		synchronized (this) {
			FDL.d (LOG_TAG, SET_METER_STATE + value);
			// Writing the preference and announcing the loading level happen only on a real
			// change. Repeated calls with the same state do nothing.
			if (value != mCurrentState) {
				mMeterSdkParams.putIntPref (mContext, "meter_state", value.getValue ());
				//update the current state
				mCurrentState = value;

				//refresh current loading level according to current meter state
				handleLoadingLevel (mCurrentState);
			}
		}
	}

	/**
	 * This sets the new output state and broadcast the change
	 * 
	 * @param value		-This represents a MeterSdkState
	 */
	private void setOutputState (MeterSdkState value) {
		String state = value.toString ();
		FDL.d (LOG_TAG, SET_OUTPUT_STATE + state);

		MeterSdkState currentOutputState = mOutputState;
		mOutputState = value;

		//entering the EULA state: announce the post login loading level
		if (currentOutputState != mOutputState) {
			if (mOutputState == MeterSdkState.ODM_METER_STATE_EULA) {
				Intent intent = new Intent ("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL");
				intent.setPackage (mContext.getPackageName ());
				mContext.sendBroadcast (intent);
			}
		}

		mMeterSdkParams.putStringPref (mContext, "meter_state_output_string", state);

		//broadcast the change
		Intent intent = new Intent ("com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE");
		intent.setPackage (mContext.getPackageName ());
		intent.putExtra ("state", state);
		mContext.sendBroadcast (intent);
	}

	/**
	 * This returns the current output state
	 * 
	 * @return MeterSdkState
	 */
	@Override
	public MeterSdkState getOutputState () {
		return mOutputState;
	}

	@Override
	public void onDataRoamingChange(boolean dataRoamingEnabled) {

	}

	@Override
	public void onReceivedStateEvent (FSM_EVENTS fsmEvent) {
		//handle the state event
		if (fsmEvent == FSM_EVENTS.REG) {
			onReceivedReg ();
		} else {
			evaluateStateMachine (fsmEvent);
		}
	}

	/**
	 * Received a REG Event
	 */
	@Override
	public void onReceivedReg () {

		FDL.d (LOG_TAG, ON_RECEIVED_REG);
		evaluateStateMachine (FSM_EVENTS.REG);

		//send heartbeat when state becomes fully functional from another state and is ok to send heartbeat
		if (stateChangedToFullyFunctionalFromAnotherState && isOkToSendHeartbeat ()) {
			sendHeartbeatCommand("onReceivedReg");
		}
	}

	/**
	 * Received a METER ON / OFF Event
	 * @param on	-Received METER ON / OFF event
	 * @return
	 */
	@Override
	public boolean onReceivedMeter (boolean on) {
		return evaluateStateMachine (on ? FSM_EVENTS.METER_ON : FSM_EVENTS.METER_OFF);
	}

	/**
	 * Received a SILENT ON / OFF Event
	 * @param on	-Received SILENT ON / OFF event
	 * @return
	 */
	@Override
	public boolean onReceivedGoSilent (boolean on) {
		return evaluateStateMachine (on ? FSM_EVENTS.SILENT_ON : FSM_EVENTS.SILENT_OFF);
	}

	/**
	 * Received a UNREG Event
	 * @return
	 */
	@Override
	public boolean onReceivedUnreg () {
		MeterUIInteractions.Status state = MeterUIInteractions.Status.INACTIVE;

		FDL.d (LOG_TAG, ON_RECEIVED_UNREG + state);

		mMeterStateUtil.setMeterWasRegistered (mContext);
		// The ordinal of INACTIVE is what gets stored, so reordering Status changes the persisted
		// value.
		mMeterSdkParams.putIntPref (mContext, "status", state.ordinal ());
		return evaluateStateMachine (FSM_EVENTS.UNREG);
	}

	/**
	 * Received a RESET Event
	 * @return
	 */
	@Override
	public boolean onReceivedReset () {
		MeterUIInteractions.Status state = MeterUIInteractions.Status.INACTIVE;

		FDL.d (LOG_TAG, ON_RECEIVED_RESET + state);

		mMeterStateUtil.setMeterWasReset (mContext, true);
		mMeterStateUtil.setMeterWasRegistered (mContext);
		mMeterSdkParams.putIntPref (mContext, "status", state.ordinal ());
		return evaluateStateMachine (FSM_EVENTS.RESET);
	}

	/**
	 * Received an EULA Update Event
	 */
	private void onReceivedEulaUpdate () {
		FDL.d (LOG_TAG, ON_RECEIVED_EULA_UPDATE);
		// The state machine is evaluated only when updateEula reports an update.
		if (mEulaUtil.updateEula (mContext)) {
			evaluateStateMachine (FSM_EVENTS.EULA_UPDATED);
		}
	}

	/**
	 * Depending on current state, this method determines whether it is ok to accept the command
	 * @param cmd
	 * @return
	 */
	@Override
	public boolean isOkToAcceptCommand (TdcpCommand cmd) {
		boolean okay = false;

		// The decision uses the output state. In EULA, REG, UNREG, GOSILENT and METER are refused.
		// In UNREGISTER, only REG is accepted.
		if (mOutputState == MeterSdkState.ODM_METER_STATE_EULA){
			okay = cmd != TdcpCommand.TDCP_CMD_UNREG && cmd != TdcpCommand.TDCP_CMD_REG && cmd != TdcpCommand.TDCP_CMD_GOSILENT && cmd != TdcpCommand.TDCP_CMD_METER;
		}
		else if (mOutputState == MeterSdkState.ODM_METER_STATE_UNREGISTER) {
			okay = cmd == TdcpCommand.TDCP_CMD_REG ? true : false;
		}
		else {
			okay = true; //accept all other commands for other states
		}
		if (okay == false) {
			FDL.d (LOG_TAG, OUTPUT_STATE + mOutputState  + CMD + cmd);
		}
		return okay;
	}

	/**
	 * Depending on current state, this method determines whether it is ok to acknowledge the command
	 * @param cmd
	 * @return
	 */
	@Override
	public boolean isOkToAckCommand (TdcpCommand cmd) {
		boolean okay = false;

		// No command is acknowledged while the EULA is pending.
		if (mOutputState == MeterSdkState.ODM_METER_STATE_EULA){
			okay = false; //don't ack any commands
		}
		else {
			okay = true; //ack all commands in other states
		}

		return okay;
	}

	/**
	 * Depending on current state, this method determines whether it is ok to send heartbeat
	 * @return
	 */
	@Override
	public boolean isOkToSendHeartbeat () {
		boolean okay = false;

		LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance ();
		// Companion mode allows heartbeats in every state, including UNREGISTER.
		boolean companionMode = MeterSdkParams.getInstance ().getBoolPref (mContext, "companion_mode", false);

		boolean isOktaMafLoginActive = false;

		// send heartbeat to maintain access to countries where meters are not used
		if (mOutputState == MeterSdkState.ODM_METER_STATE_METER_OFF && loginHelperFactory.getLoginHelper () == loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER) {
			isOktaMafLoginActive = true;
		}

		if (mOutputState == MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL || mOutputState == MeterSdkState.ODM_METER_STATE_SILENT ||
				mOutputState == MeterSdkState.ODM_METER_STATE_EULA ||
				((isOktaMafLoginActive && mafSessionUtil.isMAFSessionActive(mContext)) || companionMode))
		{
			okay = true;
		}

		return okay;
	}

	/**
	 * This evaluates the FSM based on the current state and event
	 * 
	 * @param event		-Possible options include REG, UNREG, METER ON, METER OFF, SILENT ON, SILENT OFF
	 */
	private boolean evaluateStateMachine (FSM_EVENTS event) {
		if (mRunning) {
			StringBuilder logMsg = new StringBuilder ();
			logMsg.append (EVALUATE_STATE_MACHINE).append (mCurrentState.toString ()).append (FSM_EVENT).append (event).append (METER_WAS_REGISTERED).append (mMeterStateUtil.meterWasRegistered (mContext)); 
			FDL.d (LOG_TAG,  logMsg.toString ());

			//unreg and reset are handled regardless of the EULA state
			if (event == FSM_EVENTS.UNREG || event == FSM_EVENTS.RESET) {
				goToUnregState ();
			}
			else if (mEulaUtil.isEulaAcceptedOrSkipped (mContext)) {
				switchState (event);
			}
			else {
				goToEula ();
			}

			// This is based on the meter state, not the output state. Commands are limited (arg1 =
			// 1) only in SILENT or METER_OFF, so a pending EULA alone does not limit them.
			limitCommandReceiver (mCurrentState == MeterSdkState.ODM_METER_STATE_SILENT || mCurrentState == MeterSdkState.ODM_METER_STATE_METER_OFF);

			logMsg.delete (0, logMsg.length ());
			logMsg.append (EVALUATE_STATE_MACHINE_NEXT_STATE).append (mCurrentState.toString ()).append (OUTPUT_STATE_2).append (mOutputState.toString ());
			FDL.d (LOG_TAG,  logMsg.toString ());
		}
		else {
			FDL.w (LOG_TAG, EVALUATE_STATE_MACHINE_NOT_RUNNING);
			// Only the most recent event received while stopped is kept. start() replays it after
			// its own UNKNOWN evaluation.
			this.processEventOnStart = event;

			try {
				if (event == FSM_EVENTS.REG) {
					Thread.sleep(2000);
					if (mEulaUtil.isEulaAcceptedOrSkipped(mContext)) {
						switchState(event);
					} else {
						goToEula();
					}
				}
			} catch (Exception e) {
				FDL.e(LOG_TAG, "Exception", e);
			}

		}
		//inform the wrapper about the meter state
		Intent intent = new Intent ("com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE");
		// This broadcast is sent on every evaluation, even when the state machine is not running.
		mContext.sendBroadcast (intent);
		return false;
	}

	/**
	 * This method is used to deal with switching between states of the FSM
	 * 
	 * @param event		-Possible options include REG, UNREG, METER ON, METER OFF, SILENT ON, SILENT OFF
	 */
	private void switchState (FSM_EVENTS event) {
		MeterSdkState currentState = mCurrentState;
		FDL.d (LOG_TAG, CURRENTLY_IN_ + currentState);

		// Any event other than METER_OFF or SILENT_ON, including UNKNOWN and EULA_UPDATED, leads
		// from EULA or FULLY_FUNCTIONAL back into fully functional. UNKNOWN therefore re-applies
		// the current state.
		switch (currentState) {
		case ODM_METER_STATE_EULA:
		case ODM_METER_STATE_FULLY_FUNCTIONAL:
		{
			if (event == FSM_EVENTS.METER_OFF) {
				goToMeterOffState ();
			}
			else if (event == FSM_EVENTS.SILENT_ON) {
				goToSilentState ();
			}
			else {
				goToFullyFunctionalState ();
			}
		}
		break;		

		case ODM_METER_STATE_METER_OFF:
		{
			if (event == FSM_EVENTS.METER_ON) {
				goToFullyFunctionalState ();
			}
			else {
				goToMeterOffState ();
			}
		}
		break;

		case ODM_METER_STATE_SILENT:
		{
			if (event == FSM_EVENTS.SILENT_OFF) {
				goToFullyFunctionalState ();
			}
			else {
				goToSilentState ();
			}
		}
		break;

		// UNREGISTER is left only on REG. Every other event leaves both states untouched.
		case ODM_METER_STATE_UNREGISTER:
		{
			if (event == FSM_EVENTS.REG) {
				goToFullyFunctionalState ();
				//inform others that we are leaving the unreg state
				Intent intent = new Intent ("com.torvetia.intent.ACTION_WRAPPER_CANCEL_NOTIFICATION");
				mContext.sendBroadcast (intent);
			}
		}
		}
	}

	/**
	 * This switches the meter state to silent mode and carries out any necessary updates
	 */
	private void goToSilentState () {
		FDL.d (LOG_TAG, GO_TO_SILENT_STATE);

		//1. set meter state to silent
		setMeterState (MeterSdkState.ODM_METER_STATE_SILENT);

		//2. set output state to silent
		setOutputState (MeterSdkState.ODM_METER_STATE_SILENT);

		//3. instruct others about post eula loading level
		mContext.sendBroadcast (new Intent ("com.torvetia.intent.POST_EULA_LOADING_LEVEL"));

		//4. Start event handlers 
		//4a. heartbeat
		startHeartbeat ();

		//4b. Start collection
		LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance ();
		// With the Okta token login helper, silent mode starts no collection.
		if (loginHelperFactory.getLoginHelper () != loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER)
			MeterSdk.startCollection (mContext, packageName);

		//4c. Stop sending log uploads
		MeterSdk.stopLogUploads (mContext);
	}

	/**
	 * This switches the meter state to metered off mode and carries out any necessary updates
	 */
	private void goToMeterOffState () {
		FDL.d (LOG_TAG, GO_TO_METER_OFF_STATE);

		//1. set meter state to meter off
		setMeterState (MeterSdkState.ODM_METER_STATE_METER_OFF);

		//2. set output state to meter off
		setOutputState (MeterSdkState.ODM_METER_STATE_METER_OFF);

		//3. inform event handlers
		//3a. heartbeat to stop
		stopHeartbeat ();

		//3b. Stop sending log uploads
		MeterSdk.stopLogUploads (mContext);
		
		//3c. Stop meter collection
		MeterSdk.stopCollection(mContext, EventMeterState.METER_STOP_REASON.METER_OFF);
	}

	/**
	 * This switches the meter state to unregister mode and carries out any necessary updates
	 */
	private void goToUnregState () {
		FDL.d (LOG_TAG, GO_TO_UNREG_STATE);

		//1.set meter state to unreg
		setMeterState (MeterSdkState.ODM_METER_STATE_UNREGISTER);

		//2.set output state to unreg
		setOutputState (MeterSdkState.ODM_METER_STATE_UNREGISTER);

		//3. inform event handlers
		//3a. heartbeat will stop
		stopHeartbeat ();

		//3b. Stop sending log uploads
		MeterSdk.stopLogUploads (mContext);
		
		//3c. Stop meter collection
		MeterSdk.stopCollection(mContext, EventMeterState.METER_STOP_REASON.UNREG);

	}

	private boolean firstTime = true;

	/**
	 * This switches the meter state to fully functional mode and carries out any necessary updates
	 */
	private void goToFullyFunctionalState () {
		FDL.d (LOG_TAG, GO_TO_FULLY_FUNCTIONAL_STATE + firstTime);

		//1.set meter state to fully functional
		setMeterState (MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL);

		//2.remember whether the output state changes
		stateChangedToFullyFunctionalFromAnotherState = mOutputState != MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL;

		//on the first call this runs even if the output state is already fully functional
		if (stateChangedToFullyFunctionalFromAnotherState || firstTime == true) {
			firstTime = false;
			//3.set output state to fully functional
			setOutputState (MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL);

			//4.reset the state to false
			mMeterStateUtil.setMeterWasReset (mContext, false);

			//5.instruct others about post eula loading level
			mContext.sendBroadcast (new Intent ("com.torvetia.intent.POST_EULA_LOADING_LEVEL"));

			//6.inform event handlers
			//6a. heartbeat restart
			String country = MeterSdkPreferences.getString (mContext,
					"user_selected_market",
					"");
			// An unset market reads as "" and so still starts the heartbeat.
			if (country.compareTo ("NO") != 0) {
				// If country is not Norway, then start the heartbeat
				startHeartbeat ();
			}

			LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance ();
			// With the Okta token login helper, neither collection nor log uploads are started.
			if (loginHelperFactory.getLoginHelper () == loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER) {
				Log.d (LOG_TAG, ITAM_DENMARK_DOES_NOT_USE_METERS);
			} else {
				//6b. Start default collection
				MeterSdk.startCollection(mContext, packageName);

				//6c. Start sending Log uploads
				MeterSdk.startLogUploads(mContext, packageName, LOG_TAG);
			}
		}
		else {
			FDL.d (LOG_TAG, ALREADY);
		}

		// This runs on every call, including when fully functional was already the output state.
		mMeterStateUtil.setMeterWasRegistered (mContext);
	}

	/**
	 * This switches the meter state to eula mode and carries out any necessary updates
	 */
	private void goToEula () {
		FDL.d (LOG_TAG, GO_TO_EULA);

		//1.set output state but not meter status
		setOutputState (MeterSdkState.ODM_METER_STATE_EULA);

		//2. inform event handlers
		//2a. start heartbeat
		startHeartbeat ();

		//2b. Stop sending Log uploads
		MeterSdk.stopLogUploads (mContext);
		
		//2c. Stop meter collection 
		MeterSdk.stopCollection(mContext, EventMeterState.METER_STOP_REASON.EULA);

		//2d. Announce that an EULA update was received
		Intent intent = new Intent ("com.torvetia.intent.EULA_UPDATE_RECEIVED");
		mContext.sendBroadcast (intent);
	}

	/**
	 * Configuration has changed so send a message to the appropriate event handlers / timers
	 */
	@Override
	public void configHasChanged () {
		FDL.d (LOG_TAG, "configHasChanged");

		//inform heartbeat of the changes
		if (mHeartbeat != null) mHeartbeat.configHasChanged ();
	}

	/**
	 * The paramHasChanged() method checks to see if a particular configuration parameter has changed
	 */
	@Override
	public void paramHasChanged (String name) {
		FDL.d (LOG_TAG, PARAM_HAS_CHANGED + name);
		if (name == null) {
			return;
		}

		//eula update events
		if (name.equals ("eula_links")) {
			// EULA link changes are handled only when registered or when the EULA is already
			// showing. Otherwise they fall through to the inactive check below and are ignored.
			if (mCurrentState != MeterSdkState.ODM_METER_STATE_UNREGISTER || mOutputState == MeterSdkState.ODM_METER_STATE_EULA) {
				onReceivedEulaUpdate ();
				return;
			}
		}

		//we don't need to spawn all handlers since meter is inactive so return
		if (mCurrentState != MeterSdkState.ODM_METER_STATE_FULLY_FUNCTIONAL && mCurrentState != MeterSdkState.ODM_METER_STATE_SILENT) {
			FDL.d (LOG_TAG, METER_IS_INACTIVE);
			return;
		}

		//heartbeat events
		if (name.equals ("heartbeat_interval")) {
			if (mHeartbeat != null) mHeartbeat.configHasChanged ();
		}

		//command events
		if (name.equals ("cmd_check_initial_period") || name.equals ("cmd_check_normal_period") || name.equals ("cmd_retry_period") || name.equals ("cmd_retry_count")) {
			mHandler.sendMessage (Message.obtain (mHandler, MeterSdkMessageType.COMMAND_CONFIG_CHANGED.getValue ()));
		}
	}

	private void sendHeartbeatCommand (final String reason) {
		FDL.d (LOG_TAG, SEND_HEARTBEAT_COMMAND + reason);

		// The "login" preference limits the login heartbeat to once until that preference is
		// cleared. It is set before sending, so a second call does not queue another. The reason
		// is only logged.
		if (MeterSdkParams.getInstance().getBoolPref(mContext, "login") == false) {
			//Send the login heartbeat
			MeterSdkParams.getInstance().putBoolPref(mContext, "login", true);
			Message loginHeartbeatMsg = Message.obtain (mHandler, MeterSdkMessageType.TDCP_COMMAND.getValue(),
					TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(), 1,
					ITAMHeartbeatUtil.EMMHeartbeatReason.LOGIN.toString());
			mHandler.sendMessage (loginHeartbeatMsg);
		}
	}

	/**
	 * Start the Event Handlers
	 */
	private void startHeartbeat () {
		FDL.d (LOG_TAG, START_HEARTBEAT);

		//ensure Heartbeat is not null
		if (mHeartbeat != null) mHeartbeat.onStart ();
	}

	/**
	 * Stop the Event Handlers
	 */
	private void stopHeartbeat () {
		FDL.d (LOG_TAG, STOP_HEARTBEAT);

		//ensure Heartbeat is not null
		if (mHeartbeat != null) mHeartbeat.stop ();
	}

	/**
	 * Generate message which orders the receiver to start and stop processing commands
	 * @param stop
	 */
	private void limitCommandReceiver (boolean stop) {
		//stop or start processing received commands
		Message msg = Message.obtain (mHandler, MeterSdkMessageType.LIMIT_CQ.getValue ());
		msg.arg1 = stop ? 1 : 0;
		mHandler.sendMessage (msg);
	}

	/**
	 * Inform the event handlers that a heartbeat operation failed
	 */
	@Override
	public void operationFailed () {
		//inform the heartbeat
		if (mHeartbeat != null) mHeartbeat.operationFailed ();
	}

	/**
	 * Inform the event handlers that a heartbeat operation was successful
	 * @return
	 */
	@Override
	public long operationSuccessful () {
		//inform the heartbeat
		if (mHeartbeat != null) return mHeartbeat.operationSuccessful ();

		// -1 is returned when no heartbeat exists, for example after stop().
		return -1;
	}

	/**
	 * The current status of the Meter Engine Service
	 * 
	 * @return -a stored boolean which represents true for running and false for not being executed
	 */
	@Override
	public boolean isRunning () {
		return mRunning;
	}

	public void handleLoadingLevel(MeterSdkState meterSdkState) {
		// Until login is complete, post_login loading level should not be registered with the platform.
		if (meterSdkState == MeterSdkState.ODM_METER_STATE_UNREGISTER) {
			FDL.d (LOG_TAG, "com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL");
			mContext.sendBroadcast (new Intent ("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL"));
		} else {
			FDL.d (LOG_TAG, "com.torvetia.intent.POST_EULA_LOADING_LEVEL");
			mContext.sendBroadcast (new Intent ("com.torvetia.intent.POST_EULA_LOADING_LEVEL"));
		}
	}

}
