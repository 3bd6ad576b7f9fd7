/*
 * Models a gateway command-execution message. Parsing pulls out a 16-bit command code and a
 * length-prefixed argument, and encoding writes them back, or writes a not-found payload when
 * found is false.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MQCP Gateway Command Execution
 */
public class MqcpGwCmdExe extends MqcpMessage {
	
	public static final int CMD_START 		= 1;
	public static final int CMD_RESTART		= 2;
	public static final int CMD_STOP		= 3;
	public static final int CMD_CLEAN		= 4;
	public static final int CMD_RESET		= 5;
	
	/**
	 * These fields have no initializers, so the values parseData sets during the super constructor
	 * survive into the subclass.
	 */
	boolean found;
	int cmd;
	byte[] arg;
	
	
	
	public MqcpGwCmdExe(String deviceId, byte flag, int qos, boolean found, int cmd){
		super(found ? MQCP_GW_COMMAND_EXE_HEADER : MQCP_NOT_FOUND_HEADER, flag, qos);
		this.topic = String.format(MQCP_GW_CMD_EXE_FMT, deviceId);
		this.found = found;
		this.cmd = cmd;
	}
	public MqcpGwCmdExe(String deviceId, byte[] data, int qos){
		super(data, qos);
		this.topic = String.format(MQCP_GW_CMD_EXE_FMT, deviceId);
	}
	
	@Override
	public void parseData(byte[] data){
		super.parseData(data);
		byte[] cmdBuf = new byte[2];
		byte[] argLenBuf = new byte[2];

		// found ends true only when the whole layout is present: 8 bytes of header and flag, 2
		// command bytes, 2 length bytes, then the argument.
		found = false;
		if(data.length < 10){
			return;
		}
		System.arraycopy(data, 8, cmdBuf, 0, 2);
		// The command is read as signed, so 0xFFFF gives -1, while the argument length below is
		// read as unsigned.
		cmd = new BigInteger(cmdBuf).intValue();
		if(data.length < 12){
			return;
		}
		System.arraycopy(data, 10, argLenBuf, 0, 2);
		int argLen = new BigInteger(1, argLenBuf).intValue();
		if(data.length < 12 + argLen){
			return;
		}
		if(argLen > 0){
			arg = new byte[argLen];
			System.arraycopy(data, 12, arg, 0, arg.length);
		}
		found = true;
	}
	
	@Override
	public byte[] encodeData() {
		if(found){
			int argLen = (arg == null) ? 0 : arg.length;
			// For example, cmd 2 with a 3-byte arg encodes as 00 02 00 03 followed by the arg, 7
			// bytes in all.
			byte[] payload = new byte[4+ argLen];
			// low 2 bytes of each big-endian int
			System.arraycopy(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN).putInt(cmd).array(), 2, payload, 0, 2);
			System.arraycopy(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN).putInt(argLen).array(), 2, payload, 2, 2);
			if(argLen > 0){
				System.arraycopy(arg, 0, payload, 4, argLen);
			}
			return payload;
		}else{
			return notFoundPayload();
		}
	}
	public boolean isFound(){
		return found;
	}
	public int getCmd(){
		return cmd;
	}
}
