package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Gateway MQCP "renew cert" request
 */
public class GwMqcpRenewReq extends MqcpMessage {
	
	String mac;
	/**
	 * New mqcp message to setup a empty cert renew cert request msg
	 * @param deviceId		Gateway's device id, used as the MAC value
	 * @param flag			flag byte of the message
	 * @param qos			qos
	 */
	public GwMqcpRenewReq (String deviceId, byte flag, int qos){
		super(MQCP_GW_RENEW_CERT_REQ_HEADER, flag, qos);
		this.topic = String.format(GW_MQCP_RENEW_CERT_TOPIC_FMT, deviceId);
		// The device id is also the MAC sent in the payload.
		setMac(deviceId);
	}
	
	/**
	 * Hex-encodes the bytes as two lowercase digits each, e.g. {0x0a, 0xff} becomes "0aff".
	 */
	public void setMac(byte[] mac){
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < mac.length; ++i) {
			buf.append(String.format("%02x", mac[i]));
		}
		this.mac = buf.toString();
	}
	public void setMac(String mac){
		this.mac = mac;
	}
	@Override
	public void parseData(byte[] data){
		super.parseData(data);
		byte[] macLenBuf = new byte[2];
		if(data.length < 10){
			return;
		}
		System.arraycopy(data, 8, macLenBuf, 0, 2);
		// Unsigned big-endian 16-bit length at offsets 8..9, right after the header and flag, so
		// it ranges 0..65535.
		int macLen = new BigInteger(1, macLenBuf).intValue();
		// A truncated message leaves mac unchanged.
		if(data.length < 10 + macLen){
			return;
		}
		
		byte[] macBuf = new byte[macLen];
		if(macLen > 0){
			System.arraycopy(data, 10, macBuf, 0, macLen);
			this.mac = new String(macBuf, StandardCharsets.UTF_8);
		}
	}

	@Override
	public byte[] encodeData(){
		int macLen;
		if(mac == null){
			macLen = 0;
		}else{
			macLen = mac.length();
		}
		
		byte[] macBuf = new byte[2 + macLen];
		// Only the low 2 bytes of the big-endian int are kept, so the length field is 16 bits,
		// e.g. 12 becomes 00 0c.
		byte[] macLenBuf = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN).putInt(macLen).array();
		System.arraycopy(macLenBuf, 2, macBuf, 0, 2);
		if(macLen > 0){
			System.arraycopy(mac.getBytes(StandardCharsets.UTF_8), 0, macBuf, 2, macLen);
		}
		return macBuf;
	}
}
