/*
 * Runs a single controller that starts, stops and restarts the gateway's two sides: the
 * broker-facing client through GWDispatcher and the MQTT-SN client through BLEDispatcher. Public
 * calls never act directly; they put a command on a queue, and one background thread takes
 * commands in order and runs them. Stop requests only send control messages, and each side is
 * marked STOPPED when its shutdown event comes back through onCommandEvent. Once both sides are
 * STOPPED during a restart, a new start is queued. Health and log changes go out as system
 * broadcasts, and time or power changes arrive through this class acting as a BroadcastReceiver.
 */
package org.eclipse.paho.mqttsn.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpLwt;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public class GatewayController extends BroadcastReceiver implements
		OnHandlerEventListener {

	private Boolean running = false;
	/**
	 * An unbounded queue, so put() in triggerCmdExec does not wait for room; the commands are run
	 * one at a time by uiCmdExecThread.
	 */
	private BlockingQueue<enumCmd> cmdQueue = new LinkedBlockingQueue<enumCmd>();
	
	private enum enumCmd{
		NOP,
		SETCONFIG,
		STARTGATEWAY,
		STOPGATEWAY,
		STARTSNCLIENT,
		RESTARTSNCLIENT,
		STOPSNCLIENT,
		EXIT,
	}
	
	/**
	 * Started once by getInstance(Context). Each start, stop and restart step runs on this thread
	 * in the order the commands were queued.
	 */
	Thread uiCmdExecThread = new Thread(new Runnable() {
	
		private enumCmd uiCmd = enumCmd.NOP ;
		
		public void run() {
	
			synchronized(running){
				running = true;
			}
			
			while(true){
				
				synchronized(running){
					if (!running) {
						break;
					}
				}
				
				try {
					// The 10-second timeout makes the loop check the running flag at least that
					// often, even when no command arrives, so EXIT or a cleared flag ends the
					// thread.
					uiCmd = cmdQueue.poll(10, TimeUnit.SECONDS);
					if ( null == uiCmd ){ continue; }
					 
					switch(uiCmd){
						case NOP:{ break;}
						case SETCONFIG:
							// The first SETCONFIG starts the gateway. Any later one restarts it,
							// and the restart finishes only when both shutdown events have arrived
							// in onCommandEvent.
							if ( controlCommandState ==  enumControlState.INITGATEWAY ){
								startGateway();
							}else{ 
								restartGateway();
								uiCmd = enumCmd.NOP;
							}
							break;
						case RESTARTSNCLIENT:
							// Drops a delayed restart that is still waiting, so two restarts
							// cannot both call startSNClient.
							if ( restartTimer != null){ restartTimer.cancel(); }
							controlCommandState = enumControlState.RESTARTSNCLIENT;
							if ( SNClientState == enumRunState.STOPPED || SNClientState == enumRunState.UNKNOWN ){
								startSNClient();
							}else{
								// let the SN client shut down before starting it again
								stopSNClient();
								restartTimer = new Timer();
								// Gives the client one keep-alive period to stop before it starts
								// again. For example, a keep-alive of 60 seconds gives a delay of
								// 60000 ms.
								restartTimer.schedule(new RestartMqttSNTask(), GWParameters.getKeepAlivePeriod() * 1000);
							}
							break;
						case STARTGATEWAY:
							startGateway();
							break;
						case STOPGATEWAY:
							stopGateway();
							break;
						case STARTSNCLIENT:
							startSNClient();
							break;
						case STOPSNCLIENT:
							stopSNClient();
							break;
						case EXIT: 
							running = false;
							break;
						}
					uiCmd = enumCmd.NOP;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	});
	
	class RestartMqttSNTask extends TimerTask{
		private final Timer timer = restartTimer;
		public void run(){
			startSNClient();
			timer.cancel();
		}
	}
	
	private Timer restartTimer;
	
	public enum enumControlState{
		INITGATEWAY,
		RESTARTGATEWAY,
		RESTARTSNCLIENT,
		READY,
	}

	public enum enumRunState {
		UNKNOWN, STARTING, STARTED, STOPPING, STOPPED
	}

	/**
	 * Set to INITGATEWAY until the first start. The command thread and onCommandEvent both read it
	 * to pick between starting, restarting and finishing a restart.
	 */
	private enumControlState controlCommandState = enumControlState.INITGATEWAY;

	private enumRunState GWClientState = enumRunState.UNKNOWN;

	private enumRunState SNClientState = enumRunState.UNKNOWN;
	
	/**
	 * Holds the last health status broadcast by onStatusEvent, so that a repeated status is not
	 * sent again.
	 */
	private  GatewayHealthStatus mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;

	private GWDispatcher gwDispatcher;

	private BLEDispatcher bleDispatcher;

	private Context mainContext;
	
	private ShutDownHook shutdHook;
	private class ShutDownHook extends Thread {

		public void run() {
			stopSNClient();
			stopGWClient();
		}
	}
	
	private static GatewayController instance = null;
	private static final IntentFilter intentFilter;
	
	private int activityIdleCounter = 0;
	private int dataRate = 0;
	static {
	    intentFilter = new IntentFilter();

	    intentFilter.addAction(Intent.ACTION_TIME_CHANGED); 
	    intentFilter.addAction(Intent.ACTION_POWER_CONNECTED); 
	    intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED); 
	}

	private GatewayController() {
	}

	/**
	 * The first call builds the singleton, creates the TimerService, gets both dispatchers and
	 * starts the command thread. Every call, including the first, replaces the stored Context with
	 * the one passed in.
	 */
	public static synchronized GatewayController getInstance(Context mainContext) {
		if (null == instance) {
			instance = new GatewayController();
			
			TimerService.getInstance();
			
			instance.gwDispatcher = GWDispatcher.getInstance();
			instance.bleDispatcher = BLEDispatcher.getInstance();
			
			instance.uiCmdExecThread.start();
		}
		instance.mainContext = mainContext;

		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static synchronized GatewayController getInstance() {
		return instance;
	}

	private synchronized void startGWClient() {

		// Does nothing when the client is already started or starting, so repeated STARTGATEWAY
		// commands have no further effect.
		if ( GWClientState == enumRunState.STARTED || GWClientState == enumRunState.STARTING ){
			return;
		}

		GWClientState = enumRunState.STARTING;
		gwDispatcher.initialize(mainContext);
		InetAddress gwadd = null;
		try {
			gwadd =InetAddress.getLocalHost();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			GatewayLogger.log(5, "GatewwayController: Failed to create the address of the Gateway.Gateway cannot start.");
			// With no local address the gateway address cannot be built, so the whole process
			// exits.
			System.exit(1);
		}
		int gwport= GWParameters.getUdpPort();
		Address gatewayAddress = new GatewayAddress(GWParameters.getGwId(),gwadd,gwport);
		GWParameters.setGatewayAddress(gatewayAddress);
		GatewayMsgHandler handler = GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
		handler.registerListener(this);
		// The handler is made the gateway's listener and is registered with the dispatcher under
		// the gateway address before it is initialized.
		gwDispatcher.putHandler(GWParameters.getGatewayAddress(), handler);
		handler.initialize(mainContext);
		GWClientState = enumRunState.STARTED;
		GatewayLogger.log( 3, "GC MQTT Client Starting");
	}
	
	private synchronized void startSNClient() {
		
		if ( SNClientState == enumRunState.STARTED || SNClientState == enumRunState.STARTING ){
			return;
		}
		
		// The same handler instance is fetched by the gateway address that startGWClient stored.
		// Its client list is reset before the BLE side starts again.
		GatewayMsgHandler handler = GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
		handler.initMqttsClientVector();
		SNClientState = enumRunState.STARTING;
		bleDispatcher.initialize(mainContext);
		bleDispatcher.registerListener(this);
		SNClientState = enumRunState.STARTED;
		// Finishes a pending RESTARTSNCLIENT by setting the state to READY. Other states are left
		// as they are.
		if ( controlCommandState == enumControlState.RESTARTSNCLIENT){ controlCommandState = enumControlState.READY; }
		GatewayLogger.log( 3, "GC MQTT-SN Client Started");
	}
	
	private synchronized void stopGWClient() {

		// When the client is already stopping or stopped, the shutdown event is raised here. A
		// restart waiting on both sides can still finish this way.
		if ( GWClientState == enumRunState.STOPPED || GWClientState == enumRunState.STOPPING ){
			onCommandEvent(ActivityEvent.SHUTDOWNGWCLIENT);
			return;
		}
		
		// Stays at STOPPING until the dispatcher reports SHUTDOWNGWCLIENT.
		GWClientState = enumRunState.STOPPING;
		if (gwDispatcher != null) {
			
			GatewayLogger.log( 3, "GC sending control message to stop mqttClient");
			ControlMessage mqttsnCtl = new ControlMessage();
			mqttsnCtl.setMsgType(7);
			Message msgFindGW = new Message((Address) null);
			msgFindGW.setType(3);
			msgFindGW.setControlMessage(mqttsnCtl);
			gwDispatcher.putMessage(msgFindGW);
		}
	}
	
	/**
	 * Sends one control message to each dispatcher. The state stays STOPPING until
	 * SHUTDOWNSNCLIENT arrives.
	 */
	private synchronized void stopSNClient() {

		if ( SNClientState == enumRunState.STOPPED || SNClientState == enumRunState.STOPPING ){
			return;
		}
		
		SNClientState = enumRunState.STOPPING;
		if (gwDispatcher != null) {
			ControlMessage mqttsnCtl = new ControlMessage();
			mqttsnCtl.setMsgType(10);
			Message msgFindGW = new Message((Address) null);
			msgFindGW.setType(3);
			msgFindGW.setControlMessage(mqttsnCtl);
			gwDispatcher.putMessage(msgFindGW);
		}
		
		if (bleDispatcher != null ) {
			ControlMessage searchCtl = new ControlMessage();
			searchCtl.setMsgType(7);
			Message msgAdv = new Message((Address) null);
			msgAdv.setType(3);
			msgAdv.setControlMessage(searchCtl);
			bleDispatcher.putMessage(msgAdv);
		}
	}

	public synchronized boolean setConfiguration(Context context, JSONObject config) {

		// The parameters are loaded first because the will message below reads the gateway id and
		// will QoS from them.
		GWParameters.initFromConfig(context, config);
	
		MqcpMessage msgLWT = new GwMqcpLwt(GWParameters.getGwId(),GWParameters.getWillQoS());
		msgLWT.setFlag((byte) 0);
		
		GWParameters.setWillTopic(msgLWT.getTopic());
		GWParameters.setWillMessage(msgLWT.toBytes());
		
		// Returns false only when the thread is interrupted while queuing. A true result means the
		// command was queued, not that it has run.
		return triggerCmdExec(enumCmd.SETCONFIG); 
	}

	public synchronized void setFinderConfiguration(Context context, JSONObject finderConfig) {
		
		// Local listeners get DEVICE_UPDATE only when configFinder reports success.
		if (!GWParameters.configFinder(context, finderConfig )){ return;}
		
		Intent intent = new Intent("DEVICE_UPDATE");
		LocalBroadcastManager.getInstance(mainContext).sendBroadcast(intent);
	}
	
	private boolean triggerCmdExec( enumCmd cmd ){
		try {
			cmdQueue.put(cmd);
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void startGateway() {

		try{
			// Exceptions from registering are ignored, so a receiver that is already registered
			// does not stop the gateway from starting.
			mainContext.registerReceiver(instance, intentFilter);
		}catch(Exception ex){ }
		
		startGWClient();
		startSNClient();
		controlCommandState = enumControlState.READY;
	}

	private void stopGateway() {

		try{
			mainContext.unregisterReceiver(instance);
		}catch(Exception ex){ }
		
		// Only requests the stop. The STOPPED health status is sent later, when both shutdown
		// events have arrived.
		stopGWClient();
		stopSNClient();
		controlCommandState = enumControlState.READY;
	}
	
	private void restartGateway() {

		try{
			mainContext.unregisterReceiver(instance);
		}catch(Exception ex){ }

		// Setting this before the stops lets onCommandEvent queue STARTGATEWAY once both sides
		// report shutdown.
		controlCommandState = enumControlState.RESTARTGATEWAY;
		stopGWClient();
		stopSNClient();
	}
	
	
	public void start(){
		triggerCmdExec(enumCmd.STARTGATEWAY);
	}
	
	public void restartSNClient(){
		triggerCmdExec(enumCmd.RESTARTSNCLIENT);
	}
	
	public void stop(){
		triggerCmdExec(enumCmd.STOPGATEWAY);
	}
	

	@Override
	public void onCommandEvent(ActivityEvent curr) {

		GatewayLogger.log( 3, "Command: " + controlCommandState + " current: " + curr);

		switch(curr){
			case SHUTDOWNSNCLIENT:{
				// Each side is marked STOPPED here. The test that follows is true only when both
				// sides are STOPPED, so STOPPED is broadcast and a restart goes ahead only after
				// the second shutdown.
				bleDispatcher.stopDispatch();
				SNClientState = enumRunState.STOPPED;
				if (GWClientState == SNClientState){
					onStatusEvent(ConnectState.STOPPED);
					if (controlCommandState == enumControlState.RESTARTGATEWAY){
						triggerCmdExec(enumCmd.STARTGATEWAY);
					}
				}
				break;
			}
			case SHUTDOWNGWCLIENT:{
				gwDispatcher.stopDispatch();
				GWClientState = enumRunState.STOPPED;
				if (SNClientState == GWClientState){
					onStatusEvent(ConnectState.STOPPED);
					if (controlCommandState == enumControlState.RESTARTGATEWAY){
						triggerCmdExec(enumCmd.STARTGATEWAY);
					}
				}
				break;
			}
			default:{
				break;
			}
		}
		
	}

	@Override
	public void onStatusEvent(ConnectState curr) {

		Intent broadIntent= new Intent("com.torvetia.mqttsn.health");
		// A broadcast goes out only when the status changes. For example, CONNECTED followed by
		// CONNECTED sends BKCONNECT once, and a later NOT_CONNECTED sends BKDISCONNECT.
		boolean notify = false;
		
		switch(curr){
			case CONNECTED:{
				if (mqttsnGatewayStatus != GatewayHealthStatus.BKCONNECT){
					notify = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.BKCONNECT;
				broadIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;
			}
			case CONNECTING:{
				if (mqttsnGatewayStatus != GatewayHealthStatus.UNKNOWN){
					notify = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;
				broadIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;
			}
			case NOT_CONNECTED:{
				if (mqttsnGatewayStatus != GatewayHealthStatus.BKDISCONNECT){
					notify = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.BKDISCONNECT;
				broadIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;
			}
			case STOPPED:{
				if (mqttsnGatewayStatus != GatewayHealthStatus.STOPPED){
					notify = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.STOPPED;
				broadIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;
			}
			default:{
				break;
			}
			
		}
		
		if (notify){
			mainContext.sendBroadcast(broadIntent);
			// The change is also sent as log event 1.
			onLogEvent(1, 3, mqttsnGatewayStatus.name());
		}
	}

	public void onLogEvent(int event, int level, String message) {

		// Each log broadcast carries the time it was sent, in milliseconds.
		long loderr = System.currentTimeMillis();
		Intent broadIntent= new Intent("com.torvetia.mqttsn.log");
		broadIntent.putExtra("com.torvetia.mqttsn.loglevel", level);
		broadIntent.putExtra("com.torvetia.mqttsn.logevent", event);	
		broadIntent.putExtra("com.torvetia.mqttsn.logtime", loderr);	
		
		// The message extra is left out when the message is null or empty, so receivers must allow
		// for it to be missing.
		if (message!=null && !message.isEmpty()){
			broadIntent.putExtra("com.torvetia.mqttsn.logmessage", message);	
		}

		mainContext.sendBroadcast(broadIntent);

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction() ;
		if (null == action ){ return;}
		GatewayLogger.log( 3, "GC intent received: " + action);
		
		if (action.equals(Intent.ACTION_TIME_CHANGED)){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			GatewayLogger.log( 3, "GC system time changed to " + formatter.format(new Date()) );
			// Queued from a worker thread rather than the receiver's thread. After the first
			// start, SETCONFIG leads to a full restart of the gateway.
			AsyncTask.execute(new Runnable() {
			    @Override
			    public void run() {

			        triggerCmdExec(enumCmd.SETCONFIG);
			    }
			});
		}
		
		if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)){
			Intent broadIntent = new Intent("com.torvetia.mqttsn.health");
			// Power events are reported as their own health statuses and do not change
			// mqttsnGatewayStatus.
			if (isCharging()){
				broadIntent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.ONCHARGE.name());	
			}else{
				broadIntent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.OFFCHARGE.name());
			}
			context.sendBroadcast(broadIntent);
		}
	}

	/**
	 * The getters below read the current values held in GWParameters.
	 */
	public String getBrokerURL(){
		return GWParameters.getBrokerURL();
	}
	
	public int getBrokerPort(){
		return GWParameters.getBrokerTcpPort();
	}
	
	public int getKeepAlive(){
		return GWParameters.getKeepAlivePeriod();
	}
	
	public String getGatewayId(){
		return GWParameters.getGwId();
	}
	
	public String getUsername(){
		return GWParameters.getUserName();
	}
	
	public String getPassword(){
		return GWParameters.getPassword();
	}
	
	public String getSnFilter(){
		return GWParameters.getSnUuidFilter();
	}
	
	public boolean isCustomConfigAvailable(){
		return GWParameters.isCustomConfigAvailable();
	}
	
	public byte[] getCert(){
		return GWParameters.getCert();
	}
	
	public byte[] getKey(){
		return GWParameters.getKey();
	}
	
	public Boolean isCharging() {
		 
	    // Registering with a null receiver returns the last sticky battery broadcast without
	    // subscribing to later ones.
	    Intent batteryStatus = mainContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    boolean usbCharge   = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	    boolean acCharge    = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
	    boolean dockCharge  = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;   
	    // A plug value of -1, meaning the extra is missing, and any plug type other than USB, AC
	    // or wireless give false.
	    boolean result = acCharge || usbCharge || dockCharge ; 
	    return result;
	}

	public void removeShutDownHook(){
		// Does nothing when no hook object has been set.
		if (shutdHook != null){ Runtime.getRuntime().removeShutdownHook(shutdHook); }
	}
}
