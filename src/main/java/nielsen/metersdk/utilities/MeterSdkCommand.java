package nielsen.metersdk.utilities;

/** list of commands that may be sent to this meter */
public class MeterSdkCommand
{
	/**
	 * Command names are instance fields, so read them through getInstance().
	 */
	private static final MeterSdkCommand instance = new MeterSdkCommand();
	public static MeterSdkCommand getInstance(){return instance;}
	
	public final String GET_EVENT_LOG = "getEventLog";
	public final String SEND_EVENT_LOG = "sendEventLog";
	public final String METER_COMMAND_HEARTBEAT = "heartbeat";

}
