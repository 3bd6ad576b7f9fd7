/*
 * Base for MQCP messages, which are a header byte sequence, a one-byte flag and an optional
 * payload, published on a topic with a QoS. toBytes joins the header, the flag and whatever
 * encodeData returns. The byte-array constructor stores qos and calls the overridable parseData,
 * which reads the header and flag, and subclasses extend it to read their payloads. The
 * data-transfer helpers frame a chunk with a UTC timestamp, a length and a CRC, and record whether
 * the CRC matched in crcMatch.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.mqttsn.gateway.utils.PosixCkSum;

public abstract class MqcpMessage {

	private static final		String VERSION				= "v1";
	public static final			String MQCP_LWT_TOPIC_FMT	= "/mqcp/v1/lwt";
	
	// GW Topics
	public static final			String GW_MQCP_DATA_XFER_TOPIC_FMT	= "/gw/v1/data/%s";
	// Gateway command request
	public static final			String GW_MQCP_CMD_REQ_TOPIC_FMT	= "/gw/v1/cmd/%s";
	// Gateway LWT
	public static final			String GW_MQCP_LWT_TOPIC_FMT		= "/gw/v1/lwt/%s";
	// Gateway cert renew
	public static final			String GW_MQCP_RENEW_CERT_TOPIC_FMT	= "/gw/v1/cert/renew/%s";

	// MQCP-GW Topics
	public static final			String MQCP_GW_DATA_RESP_TOPIC_FMT = "/mqcp/gw/v1/data/%s";
	// Reply cmd execution result
	public static final			String MQCP_GW_CMD_EXE_FMT = "/mqcp/gw/v1/cmd/%s";
	// Reply gateway cert renew request
	public static final			String MQCP_GW_RENEW_RESP_TOPIC_FMT	= "/pi/gw/v1/cert/renew/%s";
	

	// WEAR
	public static final 		String WEAR_MQCP_LWT_TOPIC_FMT		= "/wear/v1/lwt/%s";
	
	/**
	 * Payloads start at byte 8, after HEADER_SIZE header bytes and FLAG_SIZE flag bytes.
	 */
	public static 	final 		int 	FLAG_SIZE				= 1;
	public static	final 		int 	HEADER_SIZE				= 7;
	private final static 		int		CRC_SIZE				= 4;

	public final static byte[] MQCP_GW_IMAGE_XFER_HEADER		= {(byte)0x8f, 0x50, (byte)0x9a, 0x20, 0x6f, 0x50, 0x5c};
	public final static byte[] MQCP_GW_COMMAND_REQ_HEADER		= {(byte)0xbd, 0x7d, 0x70, 0x06, 0x7f, (byte)0xb1};
	public final static byte[] MQCP_GW_COMMAND_EXE_HEADER		= {0x4d, 0x22, 0x6a, (byte)0xeb, 0x15, (byte)0xd2, (byte)0xd4};
	public final static byte[] MQCP_GW_RENEW_CERT_REQ_HEADER	= {(byte)0xc9, (byte)0xe6, 0x3a, (byte)0xe1, 0x42, 0x72, (byte)0x9d};
	public final static byte[] MQCP_GW_RENEW_CERT_RSP_HEADER	= {(byte)0xb2, 0x1a, (byte)0x94, (byte)0xbc, (byte)0xe6, (byte)0xd3, (byte)0xc3};
	// General MQCP header
	public final static byte[] MQCP_LWT_HEADER					= {(byte)0xda, (byte)0xc2, (byte)0xe0, (byte)0xf0, 0x69, 0x73, 0x77};
	public final static byte[] MQCP_ACK_NACK_HEADER				= {(byte)0xbd, 0x7d, 0x3d, (byte)0xbe, 0x4c, (byte)0x9e, 0x3b};
	public final static byte[] MQCP_NOT_FOUND_HEADER			= {(byte)0xc3, (byte)0x83, (byte)0xb2, (byte)0xd6, (byte)0xee, (byte)0xae, 0x06};

	String timestamp;
	String topic;
	int qos;
	byte flag;
	byte[] msgHeader;
	byte[] xferData;
	long dataCrcValue;
	long rcvdCrcValue;
	/**
	 * Starts true, so messages never run through parseDataXferPayload report a match.
	 */
	boolean crcMatch = true;
	
	public byte[] toBytes(){
		// Without a topic or a header there is nothing to publish, so null is returned.
		if(topic == null || msgHeader == null){
			return null;
		}
		byte[] payload = encodeData();
		int payloadLen;
		if(payload == null){
			payloadLen = 0;
		}else{
			payloadLen = payload.length;
		}
		byte[] mqcpMsg = new byte[msgHeader.length + FLAG_SIZE + payloadLen];
		System.arraycopy(msgHeader,0,mqcpMsg,0, msgHeader.length);
		mqcpMsg[msgHeader.length] = flag;
		if(payloadLen > 0){
			System.arraycopy(payload,0,mqcpMsg,msgHeader.length + FLAG_SIZE,payloadLen);
		}
		return mqcpMsg;
	}
	public String getTopic(){
		return this.topic;
	}
	public int getQos(){
		return this.qos;
	}
	public byte getFlag(){
		return flag;
	}
	public void setFlag(byte flag){
		this.flag = flag;
	}
	
	
	/**
	 * Both helpers build a full header plus one flag byte: not-found always carries 0, and
	 * ack/nack carries 1 for ack and 0 for nack.
	 */
	static public byte[] notFoundPayload(){
		byte [] payload = new byte[MQCP_NOT_FOUND_HEADER.length + 1];
		System.arraycopy(MQCP_NOT_FOUND_HEADER, 0, payload, 0, MQCP_NOT_FOUND_HEADER.length);
		payload[MQCP_NOT_FOUND_HEADER.length] = 0;
		return payload;
	}
	static public byte[] ackNackPayload(boolean ack){
		byte [] payload = new byte[MQCP_ACK_NACK_HEADER.length + 1];
		System.arraycopy(MQCP_ACK_NACK_HEADER, 0, payload, 0, MQCP_ACK_NACK_HEADER.length);
		payload[MQCP_ACK_NACK_HEADER.length] = ack ? (byte)1:0;
		return payload;
	}
	
	
	public byte[] encodeDataXferPayload(){
		// After the spaces are stripped the timestamp is 14 digits plus UTC, so 17 bytes, which
		// parseDataXferPayload depends on.
		final DateFormat df = new SimpleDateFormat("yyyy MM dd HH mm ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStr = df.format(new Date());
		dateStr = dateStr.replace(" ", "") + "UTC";
		
		byte[] timeStampBuf = dateStr.getBytes(StandardCharsets.UTF_8);
		int dataChunkLen;
		if(xferData == null){
			dataChunkLen = 0;
		}else{
			dataChunkLen = xferData.length;
		}
		byte[] payload = new byte[timeStampBuf.length + 4 + dataChunkLen + 4];
		
		System.arraycopy(timeStampBuf, 0, payload, 0, timeStampBuf.length);
		
		// The length field counts the chunk plus the 4-byte CRC; a 100-byte chunk gives 104 and a
		// 125-byte payload (17+4+100+4).
		byte[] chunkLenBuf = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN).putInt(4 + dataChunkLen).array();
		System.arraycopy(chunkLenBuf,0,payload,timeStampBuf.length,4);
		
		if(dataChunkLen > 0){
			System.arraycopy(xferData,0,payload,timeStampBuf.length + 4, dataChunkLen);
		}
		
		PosixCkSum crc32Msgacc = new PosixCkSum();
		if(dataChunkLen > 0){
			crc32Msgacc.update(xferData, 0, xferData.length);
		}
		this.dataCrcValue = crc32Msgacc.getValue();
		byte[] crcBuf = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.BIG_ENDIAN).putLong(dataCrcValue).array();
		System.arraycopy(crcBuf,Long.BYTES - 4, payload, timeStampBuf.length + 4 + dataChunkLen, Integer.BYTES); 	// 4 bytes e.g. daf2cd14
		return payload;
	}
	public void parseDataXferPayload(byte[] data){
		byte[] timestampBuf = new byte[17];
		byte[] chunkLenBuf = new byte[4];
		int headerLen = 8;
		
		// Anything too short to hold the header, the flag, the timestamp and the length field
		// leaves all transfer fields unset.
		if(data.length < 29){	// 8+17+4
			return;
		}
		System.arraycopy(data, headerLen, timestampBuf, 0, 17);
		timestamp = new String(timestampBuf, StandardCharsets.UTF_8);
		
		System.arraycopy(data, headerLen + 17, chunkLenBuf, 0, Integer.BYTES);
		// The length is read as signed; the long cast keeps the sum from overflowing, and a
		// negative length or one under 4, which cannot include the CRC, is rejected next.
		int dataLen = new BigInteger(chunkLenBuf).intValue();
		if(data.length < (long)headerLen + 17 + Integer.BYTES + dataLen){
			return;
		}
		if(dataLen < 4){
			return;
		}
		if(dataLen > Integer.BYTES){
			xferData = new byte[dataLen - Integer.BYTES];
			System.arraycopy(data, headerLen + 17 + Integer.BYTES, xferData, 0, xferData.length);
		}
		// The CRC follows the chunk and is recomputed over the received chunk; for example, a
		// length of 104 puts it at offset 8+17+4+100=129.
		int crcOffset = headerLen + 17 + Integer.BYTES + (dataLen - Integer.BYTES);
		byte[] crcBuf = new byte[4];
		System.arraycopy(data, crcOffset, crcBuf, 0, 4); 
		PosixCkSum crc32Msgacc = new PosixCkSum();
		if(xferData != null){
			crc32Msgacc.update(xferData, 0, xferData.length);
		}
		this.dataCrcValue = crc32Msgacc.getValue();
		rcvdCrcValue = new BigInteger(1, crcBuf).longValue();
		crcMatch = (rcvdCrcValue == dataCrcValue);
	}
	
	public MqcpMessage(byte[] msgHeader, byte partNum, int qos){
		this.qos = qos;
		this.msgHeader = msgHeader;
		this.flag = partNum;
	}
	/**
	 * Input shorter than header plus flag returns before qos is stored, leaving the defaults.
	 * parseData can be overridden, so a subclass version runs here before the subclass constructor
	 * body.
	 */
	public MqcpMessage(byte[] mqcpMsg, int qos){
		// Parse mqcpMsg according to MQCP fmt into msgType and payload and then assign to the message class
		if(mqcpMsg.length < HEADER_SIZE + FLAG_SIZE){
			return;
		}
		this.qos = qos;
		parseData(mqcpMsg);
	}
	
	public void parseData(byte[] mqcpMsg){
		// The header is copied before the length is checked, so callers must pass at least
		// HEADER_SIZE bytes.
		msgHeader = new byte[HEADER_SIZE];
		for (int i = 0; i < HEADER_SIZE; i++){
			msgHeader[i] = mqcpMsg[i];
		}
		if(mqcpMsg.length < HEADER_SIZE + FLAG_SIZE){
			return;
		}
		this.flag = mqcpMsg[HEADER_SIZE];
	}
	
	/**
	 * By default there is no payload, so toBytes sends only the header and the flag.
	 */
	public byte[] encodeData(){
		return null;
	}
}
