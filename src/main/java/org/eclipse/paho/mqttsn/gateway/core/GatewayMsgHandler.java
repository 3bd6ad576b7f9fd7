/*
 * Bridges between the gateway's MQTT-SN side and its single MQTT broker connection. It also runs
 * the gateway's own connect, inactivity and shutdown cycle. A lazily created singleton is set up
 * by initialize(), which builds a fresh TCPBrokerInterface and an MqcpMsgHandler that shares it.
 * MQTT-SN messages from clients go to handleMqttsMessage, and only PUBLISH is forwarded to the
 * broker, always as MQTT QoS 0. Broker traffic goes to handleMqttMessage, which acknowledges QoS 1
 * and 2 flows and passes payloads and SUBACKs to the MqcpMsgHandler. Numbered control messages
 * from the dispatcher and timer drive connect, disconnect, periodic reports, inactivity checks and
 * teardown of the client interfaces.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.client.mesh.MeshClientInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsAdvertise;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsGWInfo;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSearchGW;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * This class provides message processing on the side of the Gateway for
 * messages received from or sends to the broker.
 *
 */
public class GatewayMsgHandler extends MsgHandler {
	
	/**
	 * Created in initialize() around the current broker interface; CONNACK handling, event reports
	 * and every processMqcpMsg call rely on it, so initialize() must run before any message
	 * arrives.
	 */
	private MqcpMsgHandler mqcpMsgHandler;
	private Context appContext;
	
	private static String TAG = "GatewayMsgHandler";
	private GWDispatcher gwDispatcher;
	/**
	 * Key under which this handler registers timer events 5 and 6; getInstance overwrites it on
	 * every call, so the most recent caller's address is the one used.
	 */
	private GatewayAddress gatewayAddress = null;
	/**
	 * Replaced by every initialize(); connect, disconnect and all acknowledgement senders write
	 * through whichever instance is current.
	 */
	private TCPBrokerInterface brokerInterface = null;
	private TimerService timer = null;
	/**
	 * Absolute deadline in milliseconds, pushed forward by every MQTT or MQTT-SN message received;
	 * handleCheckInactivity disconnects once the clock passes it.
	 */
	private long timeout;
	/**
	 * Seconds of event-report time collected since the last inactivity check was queued;
	 * handleEventReport adds 3600 per report.
	 */
	private long checkingCounter = 0;
	private String clientId;
	private TopicMappingTable topicIdMappingTable;

	/**
	 * Stays INIT until the first initialize(), which forces NOT_CONNECTED; connect() moves it to
	 * CONNECTING, and only an accepted CONNACK makes it CONNECTED.
	 */
	private OnHandlerEventListener.ConnectState connectState = OnHandlerEventListener.ConnectState.INIT;
	private Vector<ClientInterface> clientInterfacesVector;
	/**
	 * Guards creation and release of clientInterfacesVector, so a release cannot interleave with a
	 * half-built vector.
	 */
	private Object lckClientInterfacesVector = new Object();

	// max ping timeout counter
	private int nPingPending = 0;
	private int maxPingPending = 10;
	
	private OnHandlerEventListener listener;
	
	// Singleton
	private static GatewayMsgHandler instance;
	
	
	/**
	 * Private so instances come only from getInstance.
	 */
	private GatewayMsgHandler(){
		
	}
	
	// singleton design pattern
	private GatewayMsgHandler(
			GatewayAddress gatewayAddress){
					
		
	}	
	
	// singleton access method
	public static synchronized GatewayMsgHandler getInstance(
			GatewayAddress gatewayAddress){
		// Creates the instance on the first call only; later calls return the same object but
		// still replace its gateway address.
		if(instance == null){
			instance = new GatewayMsgHandler();
		}
		instance.gatewayAddress = gatewayAddress;
		return instance;
	}
	
	@Override
	public void initialize(Context applicationContext) {	
		this.appContext = applicationContext;
		// Keeps the previous broker interface so it can still be closed after the field is
		// replaced; on the first call the state is INIT and this null reference is never used.
		TCPBrokerInterface oldBrokerInterface = brokerInterface;
		brokerInterface  = new TCPBrokerInterface(gatewayAddress);
		brokerInterface.setInvalidUser(false);

		// Must follow the new broker interface so the MQCP handler is bound to the same connection
		// this class sends on.
		mqcpMsgHandler = MqcpMsgHandler.getInstance(this, GWParameters.getGwId(), brokerInterface, appContext);
		
		timer = TimerService.getInstance();
		// A zero deadline is already in the past, but it cannot cause a disconnect on its own,
		// because handleCheckInactivity requires CONNECTED, and the CONNACK that sets CONNECTED
		// first refreshes the deadline.
		timeout= 0;
		gwDispatcher = GWDispatcher.getInstance();
		// A fresh mapping table per initialize, so predefined topic lookups in handleMqttsPublish
		// use only what initialize() loads here.
		topicIdMappingTable = new TopicMappingTable();
		topicIdMappingTable.initialize();
		// The gateway id serves as the MQTT client id in connect() and in connection reports.
		clientId = GWParameters.getGwId();
		
		// disconnect if the broker is connected
		switch(connectState){
		// A live or pending connection on the old interface is closed and reported as disconnected
		// before the state is reset below.
		case CONNECTING:
		case CONNECTED:
			oldBrokerInterface.disconnect();
			GatewayLogger.reportConnection(clientId, (byte) 2, (byte) 33);
			break;
		default:
			break;
		}
		// Reset unconditionally, so a repeated initialize always leaves the handler ready for a
		// new connect request (control type 11).
		connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
		
		// register for event sehduling by the TimerService
		timer.unregister(gatewayAddress, 6);
		// Schedules the periodic control events of type 6 that drive handleEventReport; the
		// preceding unregister drops any earlier registration for this address.
		timer.register(gatewayAddress, 6, 0, 3600);
	}
	
	/**
	 * Holds one listener only; a new one replaces the old, and every notification site checks for
	 * null, so passing null silences status events.
	 */
	public void registerListener(OnHandlerEventListener listener) {
		this.listener = listener;
	}
	
	public TCPBrokerInterface getBrokerInterface(){
		return brokerInterface;
	}

	public boolean isConnected(){
		return connectState == OnHandlerEventListener.ConnectState.CONNECTED;	
	}
	
	@Override
	public void handleMqttsMessage(MqttsMessage mqttsMsg) {
		
		// Integer arithmetic multiplies before dividing, so half-seconds survive: a keep-alive of
		// 60 gives 3*60*1000/2 = 90000 ms, and 61 gives 91500 ms of allowed silence.
		timeout = System.currentTimeMillis() + (3 * GWParameters.getKeepAlivePeriod()*1000)/2;

		// Only ADVERTISE, SEARCHGW, GWINFO and PUBLISH trigger work; the other known types fall
		// through to an empty case, and only unrecognised types are logged as warnings.
		switch (mqttsMsg.getMsgType()){
			case MqttsMessage.ADVERTISE:
				handleMqttsAdvertise((MqttsAdvertise)mqttsMsg);
				break;
			case MqttsMessage.SEARCHGW: 
				handleMqttsSearchGW((MqttsSearchGW)mqttsMsg);
				break;
			case MqttsMessage.GWINFO: 
				handleMqttsGWInfo((MqttsGWInfo)mqttsMsg); 
				break;
			case MqttsMessage.CONNECT: 
			case MqttsMessage.CONNACK: 
			case MqttsMessage.WILLTOPICREQ: 
			case MqttsMessage.WILLTOPIC: 
			case MqttsMessage.WILLMSGREQ: 
			case MqttsMessage.WILLMSG: 
			case MqttsMessage.DISCONNECT: 
			case MqttsMessage.PINGREQ: 
			case MqttsMessage.PINGRESP: 
			case MqttsMessage.REGISTER:
			case MqttsMessage.REGACK: 
			case MqttsMessage.PUBACK: 
			case MqttsMessage.PUBCOMP: 
			case MqttsMessage.PUBREC: 
			case MqttsMessage.PUBREL: 
			case MqttsMessage.SUBSCRIBE: 
			case MqttsMessage.SUBACK: 
			case MqttsMessage.UNSUBSCRIBE: 
			case MqttsMessage.UNSUBACK:
			case MqttsMessage.WILLTOPICUPD: 
			case MqttsMessage.WILLTOPICRESP: 
			case MqttsMessage.WILLMSGUPD :
			case MqttsMessage.WILLMSGRESP :  
				break;
			case MqttsMessage.PUBLISH: 
				handleMqttsPublish((MqttsPublish)mqttsMsg);
				break;	 
			default:
				GatewayLogger.log(4, "GMH Mqtts message of unknown type \"" + mqttsMsg.getMsgType() + "\" received.");
				break;
		}		
	}

	private void handleMqttsAdvertise(MqttsAdvertise msg){
		GatewayLogger.log(2, "GMH Mqtts ADVERTISE message received.");
	}

	/**
	 * Answers a gateway search by broadcasting a GWINFO carrying this gateway's mesh address on
	 * every registered client interface, using the searcher's radius as the hop limit; the cast to
	 * byte keeps only the low eight bits of the radius.
	 */
	private void handleMqttsSearchGW(MqttsSearchGW msg){
		MqttsGWInfo gw = new MqttsGWInfo(appContext);
		gw.setGwAddress(GWParameters.getMeshAddress());
		byte broadcastHops = (byte)msg.getRadius();
		Vector<ClientInterface> vci = GWParameters.getClientInterfaces();
		// broadcast over each available client interface
		for(int i = 0;i<vci.size();i++){
			vci.get(i).broadcastMsg(broadcastHops, gw);
		}
	}

	private void handleMqttsGWInfo(MqttsGWInfo msg){
		GatewayLogger.log(2, "GMH Mqtts GWINFO message received.");
	}

	/**
	 * Logs the publish according to its topic id type, then maps it to an MQTT PUBLISH and sends
	 * it to the broker; any case that cannot yield a topic name returns before anything is sent.
	 */
	private void handleMqttsPublish(MqttsPublish mqttsPublish){
		if(mqttsPublish.getTopicIdType() == 0){
			GatewayLogger.log(2, "GMH Mqtts PUBLISH message with \"QoS\" = \"" + mqttsPublish.getQos() + "\" and \"TopicId\" = \"" + mqttsPublish.getTopicId() + "\" received.");
		}
		else if(mqttsPublish.getTopicIdType() == 1){
			GatewayLogger.log(2, "GMH Mqtts PUBLISH message with \"QoS\" = \"" + mqttsPublish.getQos() + "\" and \"TopicId\" = \"" + mqttsPublish.getTopicId() + "\" (predefined topic Id) received.");
		}
		else{
			GatewayLogger.log(2, "GMH Mqtts PUBLISH message with \"QoS\" = \"" + mqttsPublish.getQos() + "\" and \"TopicId\" = \"" + mqttsPublish.getShortTopicName() + "\" (short topic name) received.");
		}
		
		MqttPublish mqttPublish = new MqttPublish();
		// switch TopicId type: 0 = normal, 1 = predefined, 2 = short topic name
		switch(mqttsPublish.getTopicIdType()){
		// Normal registered topic ids (type 0) are refused, because this path handles only
		// predefined ids and short topic names.
		case 0:
			GatewayLogger.log(4, "GMH Topic Id type " + mqttsPublish.getTopicIdType() + " is invalid. Publish with \"QoS\" = \"-1\" supports only predefined topis Ids (topic Id type = \"1\") or short topic names (topic Id type = \"2\").");
			return;
		case 1:
			// check if the received predefined topic Id is inside the range [1, #predefined topic Id's]
			if(mqttsPublish.getTopicId()>GWParameters.getPredfTopicIdSize()){
				GatewayLogger.log(4, "GMH Predefined topicId (\"" + mqttsPublish.getTopicId() + "\") of the received Mqtts PUBLISH message is out of the range of predefined topic Ids [1," + GWParameters.getPredfTopicIdSize() +"]. The message cannot be processed.");
				return;
			}
			// try to retrieve the corresponding Topic name
			String topicName = topicIdMappingTable.getTopicName(mqttsPublish.getTopicId());
			// check for the existence of the received predefined topic Id
			if(topicName==null){
				GatewayLogger.log(4, "GMH Predefined topicId (\"" + mqttsPublish.getTopicId() + "\") of the received Mqtts PUBLISH message does not exist. The message cannot be processed.");
				return;
			}
			mqttPublish.setTopicName(topicName);
			break;
		case 2:
			// A short topic name is used directly as the MQTT topic name, with no table lookup.
			mqttPublish.setTopicName(mqttsPublish.getShortTopicName());
			break;
		default:
			GatewayLogger.log(4, "GMH Unknown topicIdType (\"" + mqttsPublish.getTopicIdType() + "\"). The received Mqtts PUBLISH message cannot be processed.");
			return;
		}

		// this gateway is a QoS -1 only
		mqttPublish.setDup(false); // qos -1 so not dup
		mqttPublish.setQos(0);
		mqttPublish.setRetain(false);
		// set payload
		mqttPublish.setPayload(mqttsPublish.getData());
		// send the Mqtt Publish message to the broker
		GatewayLogger.log(2, "GMH Sending Mqtt PUBLISH message with \"QoS\" = \"" + mqttPublish.getQos() + "\" and \"TopicName\" = \"" + mqttPublish.getTopicName() + "\" to the broker.");
		// A failed send is treated as a broken connection, so disconnect() tears down the broker
		// link and notifies the listener.
		try{
			brokerInterface.sendMsg(mqttPublish);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed sending Mqtt PUBLISH message to the broker." + me.toString());
			// disconnect 
			this.disconnect();
		}
	}

	/**
	 * Synchronized so concurrent deliveries from the broker side cannot interleave state changes
	 * such as CONNACK handling and acknowledgements.
	 */
	@Override
	public synchronized void handleMqttMessage(MqttMessage mqttMessage) {
		
		// Uses the same 3/2 keep-alive deadline as the MQTT-SN path, so traffic from either side
		// keeps the connection counted as active.
		timeout = System.currentTimeMillis() + (3 * GWParameters.getKeepAlivePeriod()* 1000)/2;
		
		switch (mqttMessage.getMsgType()){
			case MqttMessage.CONNECT: 
			case MqttMessage.SUBSCRIBE: 
			case MqttMessage.UNSUBSCRIBE: 
			case MqttMessage.DISCONNECT: 
				break;
			case MqttMessage.CONNACK:
				// The connection is reported before the return code is examined, so a refused
				// CONNACK is still reported here.
				GatewayLogger.reportConnection(clientId, (byte) 1, (byte) 33);
				handleMqttConnack((MqttConnack)mqttMessage); 
				break;
			case MqttMessage.SUBACK:
				handleMqttSuback((MqttSuback)mqttMessage); 
				break;
			case MqttMessage.UNSUBACK:
				handleMqttUnsuback((MqttUnsuback)mqttMessage); 
				break;
			// ping request
			case MqttMessage.PINGREQ: 
				handleMqttPingReq((MqttPingReq)mqttMessage); 
				break;
			case MqttMessage.PINGRESP: 
				handleMqttPingResp((MqttPingResp)mqttMessage); 
				break;
			// QoS 0 or 1
			case MqttMessage.PUBACK: 
				handleMqttPuback((MqttPuback)mqttMessage);
				break;
			case MqttMessage.PUBLISH:
				handleMqttPublish((MqttPublish)mqttMessage); 
				break;
			// methods for Qos 2
			case MqttMessage.PUBREC:
				handleMqttPubRec((MqttPubRec)mqttMessage); 
				break;
			case MqttMessage.PUBREL: 
				handleMqttPubRel((MqttPubRel)mqttMessage);
				break;
			case MqttMessage.PUBCOMP: 
				handleMqttPubComp((MqttPubComp)mqttMessage);
				break;

			default:
				GatewayLogger.log(4, "GMH Mqtt message of unknown type \"" + mqttMessage.getMsgType() + "\" received.");
				break;
		}
	}

	/**
	 * A nonzero return code only sets NOT_CONNECTED and notifies the listener. An accepted one
	 * sets CONNECTED, then initialises MQCP before asking it to subscribe, because subscribing
	 * relies on that initialisation. It then hands this handler to the logger.
	 */
	private void handleMqttConnack(MqttConnack connack){
		GatewayLogger.log(2, "GMH Mqtt CONNACK message received.");
		
		// check if connection was accepted
		if(connack.getReturnCode()!= 0){
			GatewayLogger.log(5, "GMH Return Code of Mqtt CONNACK message it is not \"Connection Accepted\".");
			// disconnect
			connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
			if (listener != null) listener.onStatusEvent(connectState);
			return;
		}
		
		connectState = OnHandlerEventListener.ConnectState.CONNECTED;
		if (listener != null) listener.onStatusEvent(connectState);
		
		// initialize the Mqcp protocol
		mqcpMsgHandler.initialize();
		// subscribe to all topics
		mqcpMsgHandler.subscribeTopics();
		
		GatewayLogger.setGatewayMsgHandler(this, GWParameters.getBrokerURL());
		
		GatewayLogger.log(3, "GMH connected");
	}
	
	/**
	 * Method to initialize Vector with Mqtts Client interfaces for each available gateway and initialize them
	 */
	public void initMqttsClientVector(){		
		// Rebuilds the vector from scratch under the lock, discarding any previous contents.
		synchronized (lckClientInterfacesVector) {
			GatewayLogger.log(2, "GMH Initializing all available Client interfaces...");
			clientInterfacesVector = new Vector<ClientInterface>();
			StringTokenizer tk1 = new StringTokenizer(GWParameters.getClientIntString(),",");
			boolean OneInitialized = false;
			// for each element of the array (map)
			while (tk1.hasMoreTokens()) {
				// create new instance of the corresponding interface // instantiate by introspection
				ClientInterface cInt = null;
				String tmpName = tk1.nextToken();
				// Strips the first and last character of each comma-separated token, so a
				// 12-character token yields the 10-character class name between them.
				String name = tmpName.substring(1, tmpName.length()-1);
				try {
					// Loads each interface reflectively through its no-argument constructor; any
					// failure is logged and that entry skipped, so later entries are still tried.
					cInt = (ClientInterface) Class.forName(name).newInstance();
					// initialize given Mqtts Client interface
					cInt.initialize(appContext);
					GatewayLogger.log(2, "GMH " + cInt.getClass().getName() + " initialized.");
					// insert to the client interfaces vector
					clientInterfacesVector.add(cInt); 
					// set flag true if at least one Client interface
					// has been initialized
					OneInitialized = true;
				} catch (IllegalAccessException e) {
					GatewayLogger.log(4, "GMH Failed to instantiate " + name + "." + e.toString());
					e.printStackTrace();
				} catch (InstantiationException e) {
					GatewayLogger.log(4, "GMH Failed to instantiate " + name + "." + e.toString());
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					GatewayLogger.log(4, "GMH Failed to instantiate " + name + "." + e.toString());
					e.printStackTrace();
				} catch (MqttsException e) {
					// cInt cannot be null here, because only initialize(), called after a
					// successful instantiation, throws MqttsException.
					GatewayLogger.log(4, "GMH Failed to initialize " + cInt.getClass().getName() + e.toString());
					e.printStackTrace();
				}
			}
			// if all Mqtts Clients could not be initialized
			if(!OneInitialized) {
				GatewayLogger.log(5, "GMH Failed to initialize at least one Client interface."+
					    "Gateway cannot start.");
				return;
			}			

			// inform the GWParameters module static class with the vector
			GWParameters.setClientInterfacesVector(clientInterfacesVector);
		}
		GatewayLogger.log(2, "Mqtts Gateway client interface started");
	}
	
	/**
	 * A PINGRESP proves the broker is reachable, so the outstanding-ping count incremented by
	 * sendMqttPingReq is cleared.
	 */
	private void handleMqttPingResp(MqttPingResp msg){
		GatewayLogger.log(2, "GMH Mqtt PINGRESP message received.");
		// connection alive; reset timeout counter to zero
		this.nPingPending = 0;
	}
	
	private void handleMqttPingReq(MqttPingReq msg){
		GatewayLogger.log(2, "GMH Mqtt PINGREQ message received.");
	}
	
	private void handleMqttUnsuback(MqttUnsuback msg){
		GatewayLogger.log(2, "GMH Mqtt UNSUBACK message received.");
	}
	
	private void handleMqttSuback(MqttSuback msg){
		GatewayLogger.log(2, "GMH Mqtt SUBACK message received.");
		processMqcpMsg(msg);
	}
	
	private void handleMqttPubComp(MqttPubComp msg){
		GatewayLogger.log(2, "GMH Mqtt PUBCOMP message received.");		
	}
	
	/**
	 * Completes the QoS 2 handshake with PUBCOMP before the message reaches MQCP, so a failed send
	 * triggers disconnect() before the message is processed.
	 */
	private void handleMqttPubRel(MqttPubRel msg){
		GatewayLogger.log(2, "GMH Mqtt PUBREL message received.");
		// send MqttPubComp to the broker
		sendMqttPubComp(msg);
		processMqcpMsg(msg);
	}
	
	/**
	 * Answers a PUBREC with a PUBREL carrying the same message id; the gateway's own QoS 2 publish
	 * then waits for the broker's PUBCOMP, which is only logged.
	 */
	private void handleMqttPubRec(MqttPubRec msg){
		GatewayLogger.log(2, "GMH Mqtt PUBREC message received.");
		// Send MqttPubRel to the broker
		sendMqttPubRel(msg);
	}
	
	private void handleMqttPuback(MqttPuback msg){
		GatewayLogger.log(2, "GMH Mqtt PUBACK message received.");
	}
	
	/**
	 * QoS 1 and 2 messages are acknowledged with PUBACK or PUBREC before their content reaches
	 * MQCP; QoS 0 is passed on directly, and any other QoS value is neither acknowledged nor
	 * processed.
	 */
	private void handleMqttPublish(MqttPublish msg){
		GatewayLogger.log(2, "GMH Mqtt PUBLISH message received.");
		switch(msg.getQos()){
		case 0:
			processMqcpMsg(msg);
			break;
		case 1:
			// Send puback to broker
			sendMqttPubAck(msg);
			processMqcpMsg(msg);
			break;
		case 2:			
			// Send pubrec to broker
			sendMqttPubRec(msg);			
			processMqcpMsg(msg);
			break;
		}
	}

	@Override
	public void handleControlMessage(ControlMessage controlMsg) {		
		switch (controlMsg.getMsgType()){// what to do with the control message
			case 5:// check inactivity request
				handleCheckInactivity();
				break;
			case 6: // event report period
				handleEventReport();
				break;
			case 11: // connect request
				
				// Repeated connect requests are ignored while a connection is pending or up, so at
				// most one CONNECT is in flight.
				if (connectState==OnHandlerEventListener.ConnectState.CONNECTING || connectState==OnHandlerEventListener.ConnectState.CONNECTED) break;
				// First request
				if (brokerInterface == null) {
					this.brokerInterface = new TCPBrokerInterface(gatewayAddress);
				}
				
				// If initialising the broker interface fails, connect() is skipped and the state
				// stays as it was, so a later type 11 request can retry.
				try {
					GatewayLogger.log(3, "GMH connecting " + GWParameters.getBrokerURL());
					brokerInterface.initialize();
					this.connect();
				}catch (MqttsException e) {
					GatewayLogger.log(5, "GMH connecting error " + e.toString());
					e.printStackTrace();
				}
			
				break;
			case 1:
			case 13: // disconnect request
				this.disconnect();
				break;
			case 7: // shutdown request from the GW process
				// Types 7 and 8 run the same shutdown; shutDown uses the type only to decide
				// whether the listener hears about a client shutdown.
				shutDown(7);
				break;
			case 8: // shutdown request from the user interface
				shutDown(8);
				break;
			case 2:
			case 3:
			case 4:
			case 9:
			case 12: 
				break;
			case 10: // to disconnect successfully from the client interfaces
				releaseClientVector();
				break;		
			default:
				GatewayLogger.log(4, "GMH Control message of unknown type \"" + controlMsg.getMsgType() + "\" received.");
				break;
		}
	}
	
	/**
	 * Always resets the ping counter, tells the listener NOT_CONNECTED and stops inactivity
	 * checks, even when nothing is connected. The broker link is torn down only from CONNECTED or
	 * CONNECTING: the running flag is cleared, a DISCONNECT is attempted, and then the socket is
	 * closed.
	 */
	private void disconnect() {
		// disconnect
		nPingPending = 0;
		if (listener != null) listener.onStatusEvent(OnHandlerEventListener.ConnectState.NOT_CONNECTED);
		
		GatewayLogger.log(3, "GMH disconnected");
		// unregister from time service
		timer.unregister(gatewayAddress, 5);

		// no connection
		if (connectState==OnHandlerEventListener.ConnectState.CONNECTED || connectState==OnHandlerEventListener.ConnectState.CONNECTING) {
			// force running flag for broker interface to false
			brokerInterface.setRunning(false);
			// send MqttDisconnect to broker
			MqttDisconnect mqttDisconnect = new MqttDisconnect();
			GatewayLogger.log(2, "GMH Sending Mqtt DISCONNECT message to the broker.");
			try{
				// A send failure is ignored because the connection is being closed on the next
				// step either way.
				brokerInterface.sendMsg(mqttDisconnect);
			}catch (MqttsException me){
				// nothing to do cause disconnecting
			}
			// disconnect from broker
			brokerInterface.disconnect();
			GatewayLogger.reportConnection(clientId, (byte) 2, (byte) 33);
			// Set last, so the teardown branch above runs only once per connection.
			connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
		}
	}
	
	// handle check inactivity request
	private void handleCheckInactivity(){
		
		// check if connection was lost before
		GatewayLogger.log(2, "GMH CHECK_INACTIVITY");
		// Once the connection is gone, the periodic type 5 check is no longer needed, so it
		// unregisters itself.
		if(!isConnected()){
			GatewayLogger.log(2, "GMH connection already lost");
			timer.unregister(gatewayAddress, 5);	
			return;
		}
		// check timeout
		if(System.currentTimeMillis()>timeout){
			// timeout expired. client is now asleep
			GatewayLogger.log(2, "GMH Client is inactive for more than "+(3*GWParameters.getKeepAlivePeriod())/2+" seconds");
			// disconnect
			this.disconnect();
			// Example: with a 60 s keep-alive, silence for more than 90 s after the last message
			// makes the check disconnect.
			return;
		}
	}
	
	// trigger event report
	private void handleEventReport(){
		// Each type 6 report schedules an MQCP data message and adds 3600 to the counter. When the
		// counter reaches the checking period it queues an inactivity check and resets to zero,
		// with no carry-over. With a period of 5000, the second report (7200) triggers the check.
		GatewayLogger.log(2, "GMH Event Report");
		
		mqcpMsgHandler.scheduleMqcpDataMessage();

		checkingCounter += 3600;
		if (checkingCounter>=GWParameters.getCkeckingPeriod()) {
			sendCheckInactivity();
			checkingCounter = 0;
		}
	}
	
	// handle gateway shut down
	private void shutDown(int cntrlMsgType){
		// Stops event reports first so none fire during teardown, then disconnects the broker
		// before releasing the client interfaces.
		GatewayLogger.log(2, "GMH Control SHUT_DOWN message received.");
		timer.unregister(gatewayAddress, 6);
		// disconnect client
		disconnect();
		// destroy the Client interface Vector
		releaseClientVector();	
		if (listener != null && cntrlMsgType == 8) listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNGWCLIENT);
	}
	
	/**
	 * Only mesh interfaces are stopped explicitly; the shared GWParameters reference is cleared
	 * before the vector is emptied, and a second call does nothing because the field is then null.
	 */
	private void releaseClientVector(){
		synchronized (lckClientInterfacesVector) {
			if(clientInterfacesVector != null){
				ClientInterface ci;
				for(int i=0;i<clientInterfacesVector.size();i++){
					// get the i-th Client interface
					ci = (ClientInterface) clientInterfacesVector.get(i);
					// check interfaces for close
					if(ci instanceof MeshClientInterface ) ((MeshClientInterface)ci ).stop();
				}
				
				GWParameters.setClientInterfacesVector(null);
				clientInterfacesVector.removeAllElements();
				clientInterfacesVector = null;			
			}
		}
	}
	
	/**
	 * Actual Mqtt Connect method
	 * */
	public void connect(){
		// create the Mqtt connect message
		MqttConnect mqttConnect = new MqttConnect();
		// Every CONNECT field comes from GWParameters except the client id, which initialize() set
		// to the gateway id.
		mqttConnect.setProtocolName(GWParameters.getProtocolName());
		mqttConnect.setProtocolVersion(GWParameters.getProtocolVersion());
		mqttConnect.setWillRetain(GWParameters.isRetain());
		mqttConnect.setWillQoS(GWParameters.getWillQoS());
		mqttConnect.setWill(GWParameters.isWillFlag());
		mqttConnect.setCleanStart(GWParameters.isCleanSession());
		mqttConnect.setKeepAlive(GWParameters.getKeepAlivePeriod());
		mqttConnect.setClientId(clientId);
		mqttConnect.setWillTopic(GWParameters.getWillTopic());
		mqttConnect.setWillMessage(GWParameters.getWillMessage());
		mqttConnect.setAuthUserName(GWParameters.isUserNameFlag());
		mqttConnect.setUserName(GWParameters.getUserName());
		mqttConnect.setAuthPassword(GWParameters.isPasswordFlag());
		mqttConnect.setPassword(GWParameters.getPassword());			
		GatewayLogger.log(2, "GMH Establishing MQTT connection with the broker.");
		// register the Check Activity for this client 
		timer.unregister(gatewayAddress, 5);
		// Inactivity checks (control type 5) are registered as soon as the CONNECT goes out, using
		// the keep-alive period.
		timer.register(gatewayAddress, 5, GWParameters.getKeepAlivePeriod());
		try{
			// CONNECTING is set and announced before sending, so a concurrent connect request is
			// ignored; on failure it falls back to NOT_CONNECTED, and only handleMqttConnack can
			// reach CONNECTED.
			connectState = OnHandlerEventListener.ConnectState.CONNECTING;
			if (listener != null) listener.onStatusEvent(connectState);
			brokerInterface.sendMsg(mqttConnect);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed to establish Mqtt connection with the broker." + me.toString());
			connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
			if (listener != null) listener.onStatusEvent(connectState);
		}
	}
	
	/**
	 * Method-wrapper to pass messages received from broker to the MqcpMsgHandler
	 * @param msg (received message from broker)
	 * */
	public void processMqcpMsg(MqttMessage msg){
		// SUBACKs take their own MQCP path; every other broker message, including PUBLISH and
		// PUBREL, goes to the general MQCP handler.
		if(msg instanceof MqttSuback){
			mqcpMsgHandler.handleSubAck((MqttSuback)msg);
		}
		else{
			mqcpMsgHandler.handleMqcpMsg(msg);
		}
	}
	
	public void sendProvisioningRequestToPi(String requestJson) {
		// Forwards the request unchanged, tagged with this gateway's own mesh address.
		mqcpMsgHandler.sendGwProvisionMessage(requestJson,GWParameters.getMeshAddress(), (byte) 0);
	}

	public void sendHouseholdAckToPi(String meshAddress, String deviceType, String status, int bytes, int accepted, long unix) {
		// The MQCP method takes its arguments in a different order, with accepted before status
		// and deviceType after it, so keep this mapping when changing either signature.
		mqcpMsgHandler.sendGwHouseholdAck(meshAddress,
				accepted,
				status,
				deviceType,
				bytes,
				unix);
	}
	
	/**
	 * Send MqttPingReq message to the broker
	 * */
	private void sendMqttPingReq(){
		// increase ping timeout counter
		nPingPending++;
		// send MqttPingReq to the broker
		MqttPingReq mqttPingReq = new MqttPingReq();
		// nPingPending is increased before the send and drops back only on a PINGRESP or a
		// disconnect; unlike the acknowledgement senders, a failed ping does not disconnect.
		GatewayLogger.log(2, "GMH Sending MqttPingReq to the broker.");
		try{
			brokerInterface.sendMsg(mqttPingReq);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed sending Mqtt PINGREQ message to the broker." + me.toString());
		}
	}
	
	/**
	 * Acknowledges a QoS 1 publish by echoing its message id; a send failure drops the connection
	 * through disconnect().
	 */
	private void sendMqttPubAck(MqttPublish msg){
		// create MqttPuback
		MqttPuback mqttPubAck = new MqttPuback(msg.getMsgId());
		// send MqttPubAck to the broker
		GatewayLogger.log(2, "GMH Sending MqttPubAck to the broker.");
		try{
			brokerInterface.sendMsg(mqttPubAck);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed sending Mqtt PUBACK message to the broker." + me.toString());
			// disconnect
			disconnect();
		}
	}
	
	private void sendMqttPubRec(MqttPublish msg){
		// create MqttPubRec
		MqttPubRec mqttPubRec = new MqttPubRec(msg.getMsgId());
		// send MqttPubRec to the broker
		GatewayLogger.log(2, "GMH Sending MqttPubRec to the broker.");
		try{
			brokerInterface.sendMsg(mqttPubRec);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed sending Mqtt MqttPubRec message to the broker." + me.toString());
			// disconnect
			disconnect();
		}
	}
	
	private void sendMqttPubRel(MqttPubRec msg){
		// create MqttPubRel
		MqttPubRel mqttPubRel = new MqttPubRel();
		// The PUBREL must carry the PUBREC's message id so the broker can match the QoS 2
		// exchange.
		mqttPubRel.setMsgId(msg.getMsgId());
		// send MqttPubRel to the broker
		GatewayLogger.log(2, "GMH Sending MqttPubRel to the broker.");
		try{
			brokerInterface.sendMsg(mqttPubRel);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed sending Mqtt MqttPubRel message to the broker." + me.toString());
			// disconnect
			disconnect();
		}
	}
	
	private void sendMqttPubComp(MqttPubRel msg){
		// create MqttPubComp
		MqttPubComp mqttPubComp = new MqttPubComp();
		// The PUBCOMP reuses the PUBREL's message id to close that exchange.
		mqttPubComp.setMsgId(msg.getMsgId());
		// send MqttPubComp to the broker
		GatewayLogger.log(2, "GMH Sending MqttPubComp to the broker.");
		try{
			brokerInterface.sendMsg(mqttPubComp);
		}catch(MqttsException me) {			
			me.printStackTrace();
			GatewayLogger.log(5, "GMH Failed sending Mqtt PUBCOM message to the broker." + me.toString());
			// disconnect
			disconnect();
		}
	}
	
	/**
	 * Method to broadcast an MqttsAdvertise message to the network
	 * */
	private void sendMqttsAdvertise(){
		// Advertises the gateway id and advertising period on every client interface, using the
		// broadcast call without a hop limit, unlike the GWINFO reply.
		MqttsAdvertise advMsg = new MqttsAdvertise();
		advMsg.setGwId(GWParameters.getGwId());
		advMsg.setDuration(GWParameters.getAdvPeriod());
		// retrieve the array of Client interfaces 
		Vector<ClientInterface> vci = GWParameters.getClientInterfaces();
		// broadcast the MqttsAdvertise message over each available gateway
		for(int i=0;i<vci.size();i++){
			vci.get(i).broadcastMsg(advMsg);
		}
		GatewayLogger.log(2, "GMH Mqtts ADVERTISE message was broadcasted to the network.");		
	}
	
	private void sendCheckInactivity() {
		// Builds a type 5 control message, the value handleControlMessage routes to
		// handleCheckInactivity, wrapped in a generic Message with no address and queue type 3,
		// and queues it on the dispatcher instead of checking inline.
		ControlMessage controlMsg = new ControlMessage();
		// check inactivity request
		controlMsg.setMsgType(5);
		// create an empty instance of the Message class
		Message msg = new Message((Address)null);
		// use the general control message queue
		msg.setType(3);
		// set the control message as parameter to the generic message object
		msg.setControlMessage(controlMsg);
		gwDispatcher.putMessage(msg);
	}


}
