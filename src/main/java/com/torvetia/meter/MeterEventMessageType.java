/*
 * Lists meter event message kinds with no explicit ids. convert maps an int to a kind by its
 * position in the private values array, which repeats the declaration order, so a position equals
 * the ordinal. Any int outside 0..25 yields UNKNOWN; for example convert(10) gives START and
 * convert(26) gives UNKNOWN.
 */
package com.torvetia.meter;

public enum MeterEventMessageType
{
	UNKNOWN,
	GET_EVENT_LOG,
	PERIODIC_TIMER_EXPIRED,
	TIMEDAY_TIMER_EXPIRED,
	THRESHOLD_REACHED,
	MAX_STORAGE_REACHED,
	STORAGE_SPACE_LOW,
	CHARGER_CONNECTED,
	SEND_EVENT_LOG,
	CONFIG_HAS_CHANGED,
	START,
	STOP,
	STORE_EVENT_LOG,
	ACK_LOG_FILE_UPLOAD,
	EMAIL_FDL,
	EMAIL_FDL_405,
	DELETE_ZIP_FILE,
	CHECK_MISSED_OPS,
	NETWORK_ROAMING,
	NETWORK_HOME,
	PARAM_HAS_CHANGED,
	STORE_EVENT_LOG_FORCE,
	PB_CMD_QUEUE_SIZE,
	LOG_WRITE_FAIL,
	STORE_FDL,
	EXIT_APP;

	/**
	 * Must be edited together with the constant list; reordering only one of them shifts every
	 * later convert result.
	 */
	static private final MeterEventMessageType values[] =
		{
			UNKNOWN,
			GET_EVENT_LOG,
			PERIODIC_TIMER_EXPIRED,
			TIMEDAY_TIMER_EXPIRED,
			THRESHOLD_REACHED,
			MAX_STORAGE_REACHED,
			STORAGE_SPACE_LOW,
			CHARGER_CONNECTED,
			SEND_EVENT_LOG,
			CONFIG_HAS_CHANGED,
			START,
			STOP,
			STORE_EVENT_LOG,
			ACK_LOG_FILE_UPLOAD,
			EMAIL_FDL,
			EMAIL_FDL_405,
			DELETE_ZIP_FILE,
			CHECK_MISSED_OPS,
			NETWORK_ROAMING,
			NETWORK_HOME,
			PARAM_HAS_CHANGED,
			STORE_EVENT_LOG_FORCE,
			PB_CMD_QUEUE_SIZE,
			LOG_WRITE_FAIL,
			STORE_FDL,
			EXIT_APP,
		};

	static public final MeterEventMessageType convert(int id)
	{
		try
		{
			return values[id];
		}
		catch (Exception e)
		{
			return MeterEventMessageType.UNKNOWN;
		}
	}
}
