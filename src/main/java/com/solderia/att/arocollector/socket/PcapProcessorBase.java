package com.solderia.att.arocollector.socket;

import com.galvotec.att.arocollector.Packet;

/**
 * Base packet processor; does nothing by default.
 */
public class PcapProcessorBase {

	//------------------------------------------------------------------------------------------192
	public void process(Packet packet) {};

	//------------------------------------------------------------------------------------------192
	public void shutdown() {}
	//------------------------------------------------------------------------------------------192
}
