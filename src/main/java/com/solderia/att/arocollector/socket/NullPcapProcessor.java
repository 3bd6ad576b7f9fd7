/*
 * Supplies one shared processor instance that inherits the base class's empty process and shutdown
 * methods, so packets handed to it are ignored; the implicit public constructor still allows
 * further instances.
 */
package com.solderia.att.arocollector.socket;

/**
 * Null. No implementation.
 */
public class NullPcapProcessor extends PcapProcessorBase {
	//------------------------------------------------------------------------------------------192
	private static final NullPcapProcessor instance = new NullPcapProcessor();

	//------------------------------------------------------------------------------------------192
	public static NullPcapProcessor getInstance() {
		return instance;
	}
	//------------------------------------------------------------------------------------------192
}
