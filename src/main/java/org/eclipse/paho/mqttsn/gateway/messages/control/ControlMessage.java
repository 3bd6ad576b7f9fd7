/*
 * Carries a control event for the gateway as an integer type picked from the constants below,
 * which run from 1 to 13, together with the id of the SN device it concerns. Both values are set
 * and read through plain setters and getters.
 */
package org.eclipse.paho.mqttsn.gateway.messages.control;

public class ControlMessage {

	public final static int BROKER_CONNECTION_LOST = 1;
	public final static int WAITING_WILLTOPIC_TIMEOUT = 2;
	public final static int WAITING_WILLMSG_TIMEOUT = 3;
	public final static int WAITING_REGACK_TIMEOUT = 4;
	public final static int CHECK_INACTIVITY = 5;
	public final static int EVENT_REPORT = 6;
	public final static int SHUT_DOWN = 7;
	public final static int SHUT_DOWN_LAST = 8;
	public final static int SN_CLIENT_LOST = 9;
	public final static int RELEASE_SN_CLIENT = 10;
	public final static int CONNECT_BROKER = 11;
	public final static int SN_CLIENT_MQTT_CONNECT = 12;
	public final static int BROKER_CONNECTION_RENEW	= 13;

	private String snDeviceId;
	/**
	 * Defaults to 0, which matches none of the constants until setMsgType is called.
	 */
	private int msgType;
	public void setSnDeviceId(String snClientId){
		this.snDeviceId = snClientId;
	}
	public String getSnDeviceId(){
		return snDeviceId;
	}
	public int getMsgType(){
		return msgType;
	}
	public void setMsgType(int msgType){
		this.msgType = msgType;
	}
	
    
}
