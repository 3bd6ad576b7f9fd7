/*
 * Holds one shared instance whose get() returns a new plain Object on every call.
 */
package com.valrelor.arotcpcollector.session;

public class ObjectCache
{
	private final static ObjectCache instance = new ObjectCache();
	
	
	public static ObjectCache getInstance()
	{
		return instance;
	}
	
	public Object get()
	{
		// will be override
		return new Object();
	}
}
