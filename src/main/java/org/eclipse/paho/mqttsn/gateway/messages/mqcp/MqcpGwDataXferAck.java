package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/**
 * Gateway data xfer ack
 */


public class MqcpGwDataXferAck extends MqcpMessage {

	/**
	 * No initializers here, since parseData runs inside super() and an initializer would reset
	 * what it set.
	 */
	boolean ack;
	String mac;
	
	/**
	 * New mqcp gw xfer ack msg with ack or nack
	 * @param deviceId		Gateway's device id
	 * @param ack			ack/nack
	 * @param qos			qos
	 */
	public MqcpGwDataXferAck (String deviceId, boolean ack, int qos){
		super(MQCP_ACK_NACK_HEADER, (byte)(ack ? 1:0), qos);
		this.topic = String.format(MQCP_GW_DATA_RESP_TOPIC_FMT, deviceId);
		this.ack = ack;
	}
	public MqcpGwDataXferAck(byte[] data, int qos){
		super(data, qos);
	}
	public void setAck(boolean ack){
		this.ack = ack;
		this.flag = (byte)(ack ? 1:0);
	}
	public boolean getAck(){
		return ack;
	}	
	@Override
	public void parseData(byte[] data){
		super.parseData(data);
		// A flag of 1 means ack, and any other value reads as nack.
		setAck(flag == 1);
	}
}
