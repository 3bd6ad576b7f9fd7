package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/**
 * Gateway Data XFER.
 */


public class GwMqcpDataXfer extends MqcpMessage {
	
	/**
	 * Setup blank msg for sending data xfer package
	 * @param deviceId		gateway deviceId
	 * @param partNum		flag byte of the message
	 * @param qos			qos
	 */
	public GwMqcpDataXfer (String deviceId, byte partNum, int qos){
		// The part number travels in the flag byte, which toBytes writes right after the 7-byte
		// header.
		super(MQCP_GW_IMAGE_XFER_HEADER, partNum, qos);
		this.topic = String.format(GW_MQCP_DATA_XFER_TOPIC_FMT, deviceId);
		// A null payload encodes as an empty chunk, with length field 4 and the checksum of no
		// bytes.
		this.xferData = null;
	}

	/**
	 * Setup msg from a received data xfer package
	 * @param deviceId		gateway deviceId
	 * @param xferData		raw received message
	 * @param qos			QOS
	 */
	
	public GwMqcpDataXfer(String deviceId, byte[] xferData, int qos){
		// The base constructor parses the raw bytes via parseData, so the header, flag, timestamp,
		// chunk and checksum are set before the topic is.
		super(xferData, qos);
		this.topic = String.format(GW_MQCP_DATA_XFER_TOPIC_FMT, deviceId);
	}
	public void setXferData (byte[] xferData){
		this.xferData = xferData;
	}
	
	@Override
	public void setFlag (byte flag){
		this.flag = flag;
	}
	
	@Override
	public void parseData(byte[] data){
		super.parseData(data);
		parseDataXferPayload(data);
	}
	@Override
	public byte[] encodeData(){
		return encodeDataXferPayload();
	}
}
