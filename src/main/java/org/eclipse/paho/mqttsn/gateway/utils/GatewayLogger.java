package org.eclipse.paho.mqttsn.gateway.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.eclipse.paho.mqttsn.gateway.GatewayController;
import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessageId;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A Logger class that formats and writes logs
 */
public class GatewayLogger
{
	/**
	 * Holds one MQTT log event: level name, message text, gateway ID and UTC timestamp, as filled
	 * in by sendMqttLog.
	 */
	static class KibanaMsg
    {
        String timestamp;
        String type;
        String msg;
        String gateway_id;
    }

    
	private static TCPBrokerInterface brokerInterface;

	private static Vector<Integer> qos2MessageExpiringVector;
	private static Hashtable<Integer, MqttPublish> qos2MessageTable;

	/* Reporting parameters */
	private static final int RPT_TIMESTAMP_SZ = 14;
	private static final int GATEWAY_ID_SZ = 15;
	private static final byte RPT_CONNECTION = (byte)0xF1;
	/**
	 * 14 + 15 + 1 = 30 bytes. This is the header setRptFile writes to an empty report file:
	 * gateway ID, timestamp, then the RPT_CONNECTION byte.
	 */
	public static final int RPT_HEADER_SZ = RPT_TIMESTAMP_SZ + GATEWAY_ID_SZ + 1;
	private static final int DEVICE_ID_SZ = 15;
	private static final byte GATEWAY_TYPE_ANDROID = (byte)0x13;
	public static final byte DEVICE_GATEWAY = (byte)0x21;
	public static final byte DEVICE_WEARABLE = (byte)0x22;
	public static final byte EVENT_CONNECT = (byte)0x01;
	public static final byte EVENT_DISCONNECT = (byte)0x02;
	public static final byte EVENT_LWT = (byte)0x03;
	public static final String EXT_SEND = ".send";
	public static final String EXT_BACKUP = ".bk";

	public static final String LOG_TIME = "timestamp";
	public static final String LOG_MSG = "msg";
	public static final String LOG_TYPE = "type";
	public static final String LOG_GW_ID = "gw_id";

	/*
	* Log levels.
	* VERBOSE < DEBUG < INFO < WARN < ERROR
	*/
	public static final int MIN_LEVEL = 1;
	public static final int VERBOSE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int MAX_LEVEL = 5;

	/**
	 * Every method that touches rptWriter or the report files locks on this object, so writes,
	 * rotation and reopening never interleave.
	 */
	private static Object logKey = new Object();

	/* Default write log level */
	private static int LOG_LEVEL = MIN_LEVEL;
	private static int MQTT_LOG_LEVEL = MIN_LEVEL;
	private static final int DEFAULT_QOS = 0;

	private static OutputStream rptWriter;

	/* MQTT tool for sending MQTT messages */
	private static String brokerHost;
	private static GatewayMsgHandler gatewayMsgHandler;

	/** used to synchronize publishing thread*/
	private static Semaphore semaphore=new Semaphore(1);

	private static String logFilePath = "";

	/**
	 * This method creates a backup file of current rpt file if the current file has reached certain size.
	 *
	 * @param fileName      rpt file name
	 * @param backupSize    rpt file size before backup
	 */
	private static boolean backupBySize(String fileName, long backupSize)
	{
		File file = new File(logFilePath, fileName);
		if (file.length() >= backupSize) {
			try {
				File file1 = new File(logFilePath, fileName);
				// Any existing .bk file is deleted first, so only the latest backup is kept.
				File rptBackupFile = new File(file1.getPath() + EXT_BACKUP);
				if (rptBackupFile.exists())
					rptBackupFile.delete();
				file1.renameTo(rptBackupFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Outputs a verbose mode log
	 *
	 * @param message
	 */
	private static void verbose(String message)
	{
		// VERBOSE, DEBUG and INFO go to stdout. WARN and ERROR go to stderr.
		if (GWParameters.getConsole()) {
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.out.println(dateFormat.format(new Date()) + "  VERBOSE:  " + message);
		}
		sendLogNotification(VERBOSE, message);
	}

	/**
	 * Outputs a debug mode log
	 *
	 * @param message
	 */
	private static void debug(String message)
	{
		if (GWParameters.getConsole()) {
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.out.println(dateFormat.format(new Date()) + "  DEBUG:  " + message);
		}
		sendLogNotification(DEBUG, message);
	}

	/**
	 * Outputs a info mode log
	 *
	 * @param message
	 */
	private static void info(String message)
	{
		if (GWParameters.getConsole()) {
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.out.println(dateFormat.format(new Date()) + "  INFO:  " + message);
		}
		sendLogNotification(INFO, message);
	}
	/**
	 * Outputs a warning mode log
	 *
	 * @param message
	 */
	private static void warn(String message)
	{
		if (GWParameters.getConsole()) {
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.err.println(dateFormat.format(new Date()) + "  WARN:  " + message);
		}
		sendLogNotification(WARN, message);
	}
	/**
	 * Outputs a error mode log
	 *
	 * @param message
	 */
	private static void error(String message)
	{
		if (GWParameters.getConsole()) {
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.err.println(dateFormat.format(new Date()) + "  ERROR: " + message);
		}
		sendLogNotification(ERROR, message);
	}

	/**
	 * Reports a log event to the Gateway
	 *
	 * @param logEvent
	 * 			log level of the message
	 * @param msg
	 */
	private static void sendLogNotification(int logEvent, String msg)
	{
		// Without a controller instance the event is only printed. The error code passed is always
		// 0.
		GatewayController controller = GatewayController.getInstance();
		if (controller != null) {
			int error = 0;
			controller.onLogEvent(error, logEvent, msg);
		}
	}

	/**
	 * Writes log for reporting module
	 *
	 * @param strDeviceId   ID of the device in IMEI format
	 * @param eventType     value to indicate which event has happened (connect, disconnect)
	 */
	public static void reportConnection(String strDeviceId, byte eventType, byte deviceType)
	{
		synchronized (logKey) {
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			// An ID of exactly "..." is ignored and writes nothing.
			if (strDeviceId.compareTo("...") == 0)
				return;

			dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Gives 14 digits (4+2+2+2+2+2) in UTC, matching RPT_TIMESTAMP_SZ.
			String strTimeStamp = dateFormat.format(new Date()).replace(" ", "");

			/* If the string is less than 15, pad the ID with spaces */
			if (strDeviceId.length() < DEVICE_ID_SZ)
				strDeviceId += "               ";

			// Padding then cutting makes the ID exactly 15 characters. Longer IDs are truncated.
			strDeviceId = strDeviceId.substring(0, DEVICE_ID_SZ);

			// Any other event type is dropped without a record.
			if ((eventType != EVENT_CONNECT) && (eventType != EVENT_DISCONNECT)
					&& (eventType != EVENT_LWT))
				return;

			// The file is opened on first use with the stored path. If no path was ever set,
			// setRptFile opens nothing and the report is dropped.
			if (rptWriter == null)
			{
				try {
					setRptFile(null);
				} catch (MqttsException e) {
					e.printStackTrace();
				}
				if (rptWriter == null)
				{
					return;
				}
			}

			// Record is 15 ID + 14 timestamp + 3 type bytes = 32 bytes: device type, gateway type,
			// event.
			byte[] data = new byte[strDeviceId.length() + strTimeStamp.length() + 3];
			System.arraycopy(strDeviceId.getBytes(), 0, data, 0, strDeviceId.length());
			System.arraycopy(strTimeStamp.getBytes(), 0, data, strDeviceId.length(),
					strTimeStamp.length());
			data[strDeviceId.length() + strTimeStamp.length()] = deviceType;
			data[strDeviceId.length() + strTimeStamp.length() + 1] = GATEWAY_TYPE_ANDROID;
			data[strDeviceId.length() + strTimeStamp.length() + 2] = eventType;
			try {
				rptWriter.write(data);
				rptWriter.flush();

				// Checked after every write. At 1 MiB (1048576 bytes) the file becomes .bk and the
				// writer is nulled. The next report then recreates the file with a fresh header.
				if (backupBySize("gateway_event.log", 1024*1024))
				{
					/* The rpt file was moved to backup; reopen on next write */
					try {
						rptWriter.close();
						rptWriter = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Outputs a log
	 *
	 * @param logLevel
	 * @param message
	 */
	public static void log(int logLevel, String message) {
		// Messages below LOG_LEVEL are dropped. A level outside 1..5 passes this test but matches
		// no case below, so it only reaches the MQTT path.
		if (logLevel >= LOG_LEVEL)
		{
			// This compares the message level with the MQTT threshold. Forwarding also needs a
			// broker host from setGatewayMsgHandler.
			if ((logLevel >= MQTT_LOG_LEVEL) && (brokerHost != null))
				sendMqttLog(logLevel, message);

			switch (logLevel)
			{
			case VERBOSE:
				verbose(message);
				break;
			case DEBUG:
				debug(message);
				break;
			case INFO:
				info(message);
				break;
			case WARN:
				warn(message);
				break;
			case ERROR:
				error(message);
				break;
			}
		}
	}

	/**
	 * Sets the logging threshold
	 * This is the minimum log level that will be written to the debug log
	 *
	 * @param level
	 */
	public static void setLogLevel(int level)
	{
		// Clamps to 1..5; e.g. 0 becomes 1 and 9 becomes 5.
		if (level <= MIN_LEVEL)
			LOG_LEVEL = MIN_LEVEL;
		else if (level >= MAX_LEVEL)
			LOG_LEVEL = MAX_LEVEL;
		else
			LOG_LEVEL = level;
	}

	/**
	 * Returns the current log level
	 *
	 * @return int Current log level
	 */
	public static int getLogLevel()
	{
		return LOG_LEVEL;
	}

	public static String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * Send rpt file
	 *  copy the current RPT file and create a new file
	 *
	 * @return true if the ouput file has been successfully extracted
	 * 				false if the system fails to write the output file
	 */
	public static boolean copyRptFile() throws MqttsException
	{
		// Returns false without touching files when no writer is open.
		synchronized (logKey) {
			File rptFile;
			File rptBackupFile;
			File rptSendFile;

			if (rptWriter == null)
				return false;

			rptFile = new File(logFilePath, "gateway_event.log");
			rptBackupFile = new File(logFilePath, "gateway_event.log" + EXT_BACKUP);

			try {
				rptWriter.close();
				rptWriter = null;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// An existing .bk is never overwritten here. An empty current file is not moved.
			if (!rptBackupFile.exists()) {
				if (rptFile.length() > 0) {
					rptFile.renameTo(rptBackupFile);
				}
			}
			else {
				rptSendFile = new File(logFilePath, "gateway_event.log" + EXT_SEND);
				if (rptSendFile.exists())
					rptSendFile.delete();
			}

			// Reopens the report file. If it was renamed away, a new one with a header is created.
			setRptFile(null);
		}

		return true;
	}

	/**
	 * Set RPT file for log writer
	 *  If the file doesn't exist, create a new file
	 *
	 * @param pathToLogFile Path to the location where the log file is written
	 * @throws MqttsException
	 */
	public static void setRptFile(String pathToLogFile) throws MqttsException
	{
		// A null path keeps the previous one. An empty path opens nothing and throws nothing.
		synchronized (logKey) {
			if (pathToLogFile != null)
				logFilePath = pathToLogFile;

			if ((logFilePath == null) || (logFilePath.length() == 0))
				return;

			DateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String strTimeStamp = dateFormat.format(new Date()).replace(" ", "").substring(0,
					RPT_TIMESTAMP_SZ);

			String strDeviceId = GWParameters.getGwId();
			if (strDeviceId.length() < GATEWAY_ID_SZ)
				strDeviceId += "               ";
			strDeviceId = strDeviceId.substring(0, GATEWAY_ID_SZ);

			try {
				File rptFile = new File(logFilePath, "gateway_event.log");

				if (rptWriter != null) {
					rptWriter.close();
					rptWriter = null;
				}

				// Opens in append mode, so existing records are kept.
				rptWriter = new FileOutputStream(rptFile, true);

				// The header is written only to an empty file, so reopening an existing file never
				// adds a second header.
				if (rptFile.exists() && (rptFile.length() == 0)) {
					byte[] data = new byte[strDeviceId.length() + strTimeStamp.length() + 1];
					System.arraycopy(strDeviceId.getBytes(), 0, data, 0, strDeviceId.length());
					System.arraycopy(strTimeStamp.getBytes(), 0, data, strDeviceId.length(),
							strTimeStamp.length());
					data[strDeviceId.length() + strTimeStamp.length()] = RPT_CONNECTION;
					rptWriter.write(data);
					rptWriter.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new MqttsException(e.getMessage());
			}
		}
	}

	/**
	 * Remove backup and SEND file
	 */
	public static void cleanUpBackup()
	{
		synchronized (logKey) {
			File file = new File(logFilePath, "gateway_event.log" + EXT_BACKUP);
			if (file.exists())
				file.delete();
			file = new File(logFilePath, "gateway_event.log" + EXT_SEND);
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * @param logLevel
	 * @param message
	 * @return true / false
	 */
	public static boolean sendMqttLog(int logLevel, String message)
	{	
		// Only one MQTT log may be in flight. While the permit is held, new messages are skipped
		// and false is returned.
		if(!semaphore.tryAcquire())
		{
			return false;
		}
		KibanaMsg kibanaMsg = new KibanaMsg();
		kibanaMsg.msg = message;
		kibanaMsg.gateway_id = GWParameters.getGwId();
		switch (logLevel)
		{
		case VERBOSE:
			kibanaMsg.type = "verbose";
			break;
		case DEBUG:
			kibanaMsg.type = "debug";
			break;
		case INFO:
			kibanaMsg.type = "info";
			break;
		case WARN:
			kibanaMsg.type = "warn";
			break;
		case ERROR:
			kibanaMsg.type = "error";
			break;
		}
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		kibanaMsg.timestamp = dateFormat.format(date);

		byte[] payload;
		try {
			payload = new JSONObject().put(LOG_TIME, kibanaMsg.timestamp).put(LOG_TYPE, kibanaMsg.type)
					.put(LOG_MSG, kibanaMsg.msg).put(LOG_GW_ID, kibanaMsg.gateway_id).toString()
					.getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			payload = new byte[0];
		}

		MqttPublish mqttPublishMsg = new MqttPublish();
		mqttPublishMsg.setMsgId(MqttMessageId.getMsgId());
		mqttPublishMsg.setQos(DEFAULT_QOS);
		String strTopic = String.format("/gw/v1/event/%s", GWParameters.getGwId());
		mqttPublishMsg.setTopicName(strTopic);
		mqttPublishMsg.setPayload(payload);
		// When no connected broker interface is available the permit is released here. True is
		// still returned even though nothing was sent.
		if ((gatewayMsgHandler != null) && gatewayMsgHandler.isConnected()
				&& (gatewayMsgHandler.getBrokerInterface() != null))
		{
			brokerInterface = gatewayMsgHandler.getBrokerInterface();
			if (brokerInterface.checkStreamOut())
				createMsgSendThread(mqttPublishMsg);
			else
				semaphore.release();
		}
		else
			semaphore.release();
		return true;
	}

	/**
	 *  Sets GatewayMsgHandler
	 */
	public static synchronized void setGatewayMsgHandler(GatewayMsgHandler handler, String brokerHost)
	{
		gatewayMsgHandler = handler;
		GatewayLogger.brokerHost = brokerHost;
	}

	/**
	 *   For MQTTPublish messages - sends the message to the broker and releases the semaphore
	 *
	 * @param message MQTT message with topic, message id and qos to be sent out to application
	 */
	private static boolean sendMqttMessage(MqttPublish message)
	{
		// qos2MessageTable must have been created by initialize() before a QoS 1 or 2 message
		// reaches this point.
		if ((message instanceof MqttPublish)
				&& ((message.getQos() == 2) || (message.getQos() == 1)))
			qos2MessageTable.put(message.getMsgId(), message);

		try {
			brokerInterface.sendMsg(message);
		} catch (MqttsException ex) {
			ex.printStackTrace();
			// The permit is released on both outcomes, or every later sendMqttLog call would be
			// skipped.
			semaphore.release();
			return false;
		}

		semaphore.release();
		return true;
	}

	/**
	 *  For MQTTPublish messages - starts a new thread to send to the broker
	 *
	 * @param mqttPublish
	 */
	public static synchronized void createMsgSendThread(final MqttPublish mqttPublish)
	{
		// Broker I/O runs off the logging caller's thread. The semaphore keeps this to one such
		// thread at a time.
		new Thread() {
			public void run() { GatewayLogger.sendMqttMessage(mqttPublish); }
		}.start();
	}

	/**
	 * Resets the pending message table and expiring vector
	 */
	public static void initialize() {
		// The old collections are emptied before being replaced, so any holder of the old
		// reference sees them empty.
		if (qos2MessageTable!=null && !qos2MessageTable.isEmpty() )
			qos2MessageTable.clear();

		qos2MessageTable = new Hashtable<Integer, MqttPublish>();

		if (qos2MessageExpiringVector!=null && !qos2MessageExpiringVector.isEmpty() )
			qos2MessageExpiringVector.clear();

		qos2MessageExpiringVector = new Vector<Integer>();
	}

	/**
	 * Converts a priority value (2..7) to the log level used here (1..5).
	 * Other values are returned unchanged.
	 */
	public static int fromPriority(int priority)
	{
		int converted = priority;

		switch (priority) {
			case 2:
				converted = 1;
				break;
			case 3:
				converted = 2;
				break;
			case 4:
				converted = 3;
				break;
			case 5:
				converted = 4;
				break;
			case 6:
			case 7:
				converted = 5;
				break;
		}

		return converted;
	}	
}
