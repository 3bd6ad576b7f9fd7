/*
 * Enumerates the meter SDK states, each with an id of 0x4000 plus its position and a short display
 * name that toString returns. convert subtracts 0x4000 and indexes values, so 0x4004 gives
 * ODM_METER_STATE_SILENT. Anything outside 0x4000..0x4007 falls back to ODM_METER_STATE_UNKNOWN.
 */
package com.torvetia.meter;

public enum MeterSdkState
{
	ODM_METER_STATE_UNREGISTER              (0 + 0x4000, "unregistered"),                    
	ODM_METER_STATE_FULLY_FUNCTIONAL        (1 + 0x4000, "fullyFunctional"),

    ODM_METER_STATE_ROAMING                 (2 + 0x4000, "roaming"),
    /**
     * Shares the display name "unknown" with ODM_METER_STATE_UNKNOWN, so toString cannot tell
     * these two apart. Compare the constants or getValue instead.
     */
    ODM_METER_STATE_UNUSED                  (3 + 0x4000, "unknown"),
    ODM_METER_STATE_SILENT                  (4 + 0x4000, "silent"),
    ODM_METER_STATE_METER_OFF               (5 + 0x4000, "meterOff"),

	ODM_METER_STATE_UNKNOWN                 (6 + 0x4000, "unknown"),
	ODM_METER_STATE_EULA                   (7 + 0x4000, "eula");
	
	private final int    id;
	private final String name;
	/**
	 * Slot n must hold the state whose id is 0x4000 + n, matching the declaration order above.
	 */
	static private final MeterSdkState values[] =
        {
    		ODM_METER_STATE_UNREGISTER,
    		ODM_METER_STATE_FULLY_FUNCTIONAL, 
            ODM_METER_STATE_ROAMING,
            ODM_METER_STATE_UNUSED,
            ODM_METER_STATE_SILENT,
            ODM_METER_STATE_METER_OFF,
            ODM_METER_STATE_UNKNOWN,
            ODM_METER_STATE_EULA
        };

	MeterSdkState(int id, String name)
	{
		this.id    = id;
		this.name  = name;
	}
	
	public int getValue()
	{
		return this.id;
	}
	
	public String toString()
	{
		return this.name;
	}
	
	static public final MeterSdkState convert(int id) 
	{
		try 
		{
	        return values[id - 0x4000];
        }
		catch (Exception e)
		{
			return MeterSdkState.ODM_METER_STATE_UNKNOWN;
        }
    }
}
