/*
 * Chooses once, when the singleton is built, between the silent base helper and the logging
 * helper, according to SessionBase.DEBUG; get() returns that same object to every caller.
 */
package com.att.arotcpcollector.session.udp;

import nielsen.metersdk.localvpn.session.SessionBase;

public class UdpDataReaderDebugHelperFactory {
	private static final UdpDataReaderDebugHelperFactory instance = new UdpDataReaderDebugHelperFactory();
	
	public static UdpDataReaderDebugHelperFactory getInstance() {
		return instance;
	}
	
	private final UdpDataReaderDebugHelperBase udpDataReaderDebugHelper;
	
	private UdpDataReaderDebugHelperFactory() {
		udpDataReaderDebugHelper = !SessionBase.DEBUG ?
				new UdpDataReaderDebugHelperBase() :
				new UdpDataReaderDebugHelper();
	}
	
	public UdpDataReaderDebugHelperBase get() {
		return udpDataReaderDebugHelper;
	}
}
