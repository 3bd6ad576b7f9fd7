/*
 * Builds the JSON text packets the meter sends to its server over TDCP: acknowledgements through
 * createAckPacket and command posts through createPostPacket. Both wrap a "tdcp" object and attach
 * device info from MeterSdkJsonUtility as a "data_object". Any exception is logged under the
 * caller's packet name, and whatever was built up to that point is returned. createPostPacket goes
 * through getTdcpCommandToServer, which picks a command shape by TdcpCommand. For a status command
 * it gathers memory, command-queue, log, cellular, Wi-Fi, operator and locale readings, and for a
 * get-param command it lets MeterSdkCollector append parameters; one eagerly created instance is
 * shared through getInstance.
 */
package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.tdcp.MemoryStatus;
import com.torvetia.meter.tdcp.NormalizedUnits;
import com.torvetia.meter.tdcp.TdcpCommand;

import java.io.InputStream;
import java.util.Locale;

import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.ConnectivityInfo;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.models.TelephonyConstants;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.FirebaseData;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkJsonUtility;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.TelephonyStatus;
import nielsen.metersdk.utilities.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TdcpSendPostJson {

    /**
     * Key under which the status readings object is placed inside the ack.
     */
    private final static String STATUS_CMD_RESPONSE = "statusCmdResponse";
    /**
     * Key names for the status readings; they are instance fields, so other code reaches them
     * through getInstance.
     */
    public final String STATUS_CMD_PARAM_RAM = "ram";
    public final String STATUS_CMD_PARAM_RAM_USED = "ram_used";
    public final String STATUS_CMD_PARAM_METER_RAM_USED = "meter_ram_used";
    public final String STATUS_CMD_PARAM_DISK = "disk";
    public final String STATUS_CMD_PARAM_DISK_USED = "disk_used";
    public final String STATUS_CMD_PARAM_LOG_SIZE = "log_size";
    public final String STATUS_CMD_PARAM_CQ_SUCCESS = "cq_success";
    public final String STATUS_CMD_PARAM_CQ_OVER_DUE = "cq_over_due";
    public final String STATUS_CMD_PARAM_LOG_COUNT = "log_count";
    public final String STATUS_CMD_PARAM_ALARM_RESTARTS = "alarm_restarts";
    public final String STATUS_CMD_PARAM_MISSED_OPS_COUNT = "missed_ops_count";
    public final String STATUS_CMD_PARAM_NET_OP_NAME = "network_operator_name";
    public final String STATUS_CMD_PARAM_WIFI = "wifi";
    public final String STATUS_CMD_PARAM_LINKSPEED = "link_speed";
    public final String STATUS_CMD_PARAM_LOCALE = "locale";
    public final String STATUS_CMD_PARAM_LOCALE_INIT = "init";
    public final String STATUS_CMD_PARAM_LOCALE_CURR = "curr";
    public final String STATUS_CMD_PARAM_LOCALE_LANGUAGE = "language";
    public final String STATUS_CMD_PARAM_LOCALE_COUNTRY = "country";
    public final String STATUS_CMD_PARAM_CELLULAR = "cellular";
    public final String STATUS_CMD_PARAM_PHONE_TYPE = "phone_type";
    public final String STATUS_CMD_PARAM_NETWORK_TYPE = "network_type";
    /**
     * Created when the class loads, so every helper singleton below is fetched at that moment.
     */
    private final static TdcpSendPostJson instance = new TdcpSendPostJson();
    private final String ADDING_PARAMS = "Adding parameters...";
    private final String TAG = "NMS:TdcpSendPostJson";
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();
    private final NormalizedUnits normalizedUnits = NormalizedUnits.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
    private final MeterSdkJsonUtility meterSdkJsonUtility = MeterSdkJsonUtility.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final EulaNames eulaNames = EulaNames.getInstance();
    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final TelephonyStatus telephonyStatus = TelephonyStatus.getInstance();
    private final TelephonyConstants telephonyConstants = TelephonyConstants.getInstance();

    public static TdcpSendPostJson getInstance() {
        return instance;
    }

    /**
     * Produces {"tdcp":{"cmd":{"ack":{...},"id":id}},"data_object":{device info}}. Here
     * data_object sits at the top level beside tdcp, whereas createPostPacket nests it inside
     * tdcp. status_message must be JSON object text because getAcks parses it; if that throws, the
     * catch logs it and the returned text has tdcp:{} with no cmd.
     */
    public String createAckPacket(String packetName, Context context, String serialNum, TdcpCommand tc, int id, String status_code, String status_message) {
        JSONObject tdcpPacket = new JSONObject();
        try {
            JSONObject tdcpJo = new JSONObject();
            tdcpPacket.put("tdcp", tdcpJo);
            JSONObject ackJo = new JSONObject();
            meterSdkJsonUtility.addJSONDeviceInfoElement(ackJo, context, serialNum);
            tdcpPacket.put("data_object", ackJo);
            // ackJo is reused for the command object; the device info object is already stored
            // under data_object, so the reassignment leaves it untouched.
            ackJo = new JSONObject();
            ackJo.put("ack", getAcks(tc, id, status_code, status_message));
            tdcpJo.put("cmd", ackJo);
            // Added after the object is placed under cmd; org.json keeps the reference, so the id
            // still appears in the output.
            ackJo.put("id", id);
        } catch (Exception e) {
            FDL.e(TAG, packetName, e);
        }
        return tdcpPacket.toString();
    }

    /**
     * status_msg is embedded as a parsed object, not a string, so "{\"ok\":1}" becomes a nested
     * object, and text that is not a JSON object throws to the caller.
     */
    private JSONObject getAcks(TdcpCommand tc, int id, String status_code, String status_message) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("cmd", tc.toString());
        ret.put("id", id);
        ret.put("status_code", status_code);
        ret.put("status_msg", new JSONObject(status_message));
        return ret;
    }

    /**
     * Produces {"tdcp":{"data_object":{device info},"cmd":{...}}}. Device info is added before the
     * command, so it survives when building the command throws; the exception is logged under
     * packetName and the partial packet is returned.
     */
    public String createPostPacket(String packetName, Context context, String serialNum, TdcpCommand tc, int id, String meterState, String status_code, String status_message, String macAddress) {
        JSONObject tdcpPacket = new JSONObject();
        try {
            JSONObject tdcpJo = new JSONObject();
            tdcpPacket.put("tdcp", tdcpJo);
            JSONObject evJo = new JSONObject();
            meterSdkJsonUtility.addJSONDeviceInfoElement(evJo, context, serialNum);
            tdcpJo.put("data_object", evJo);
            tdcpJo.put("cmd", getTdcpCommandToServer(context, serialNum, meterState, tc, id, status_code, status_message, macAddress));
        } catch (Exception e) {
            FDL.e(TAG, packetName, e);
        }
        return tdcpPacket.toString();
    }

    /**
     * Chooses the cmd shape from tc. An event-log send becomes {"<tc>":{}} and an ODM set-param
     * becomes {"<tc>":{fcmId, optional eula}}; both return early with no id. Every other command
     * becomes {"ack":{...},"id":id}, the only path that reaches the trailing id put.
     */
    private JSONObject getTdcpCommandToServer(Context context, String serialNum, String meterState, TdcpCommand tc, int id, String status_code, String status_message, String macAddress) throws Exception {
        JSONObject tdcpCommand = new JSONObject();
        if (tc == TdcpCommand.TDCP_CMD_SENDEVENTLOG) {
            JSONObject eventLogCommand = new JSONObject();
            // tdcpCommand is still empty here, so the event-log request carries only the command
            // name as its key.
            eventLogCommand.put(tc.toString(), tdcpCommand);
            return eventLogCommand;
        } else if (tc == TdcpCommand.TDCP_CMD_SETODM_PARAM) {
            // meterState must be non-null. The EULA block is added only for the exact
            // "eula_status_report" state, and the version falls back to "" when no preference is
            // stored.
            if (meterState.equals("eula_status_report")) {
                JSONObject eulaStatus = new JSONObject();
                eulaStatus.put(TdcpCommand.TDCP_CMD_STATUS.toString(), eulaUtil.getEulaFullStatus(context));
                eulaStatus.put("version", meterSdkParams.getStringPref(context, "eula.version", ""));
                tdcpCommand.put("eula", eulaStatus);
            }
            // The FCM token goes with every set-param post, with or without the EULA block.
            tdcpCommand.put("fcmId", FirebaseData.getInstance().getToken());
            JSONObject setParamCommand = new JSONObject();
            setParamCommand.put(tc.toString(), tdcpCommand);
            return setParamCommand;
        } else {
            JSONObject ackJo = new JSONObject();
            ackJo.put("name", tc.toString());
            if (status_message != null) {
                ackJo.put(TdcpCommand.TDCP_CMD_STATUS.toString(), id);
            }
            ackJo.put("status_code", status_code);
            // As in getAcks, status_message is parsed into a nested object, and a parse failure
            // propagates to createPostPacket's catch.
            ackJo.put("status_msg", new JSONObject(status_message));
            // Only status and get-param commands add extra payload; other commands send just name,
            // status fields and id.
            if (tc == TdcpCommand.TDCP_CMD_STATUS) {
                addStatusCMDResponseData(ackJo, context, serialNum, meterState);
            } else if (tc == TdcpCommand.TDCP_CMD_GETPARAM) {
                FDL.d(TAG, ADDING_PARAMS);
                addParams(ackJo, context);
            }
            ackJo.put("id", id);
            tdcpCommand.put("ack", ackJo);
        }
        tdcpCommand.put("id", id);
        return tdcpCommand;

    }

    /**
     * Fills a statusCmdResponse object inside the ack. The log, alarm and missed-ops counters and
     * the memory figures are always written as decimal strings, while queue times, cellular, Wi-Fi
     * and operator name are omitted when zero, empty or unavailable.
     */
    private void addStatusCMDResponseData(JSONObject ackJo, Context context, String serialNum, String meterState) throws JSONException {
        ConnectivityInfo connectivityInfo = new ConnectivityInfo(context);
        DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().retrieveDeviceInfo(context, serialNum, false);
        JSONObject statusCmdResponseJo = new JSONObject();
        // Attached first and filled afterwards; the stored reference means later puts still reach
        // the ack.
        ackJo.put(STATUS_CMD_RESPONSE, statusCmdResponseJo);
        statusCmdResponseJo.put("meter_version", deviceInfo.getMeterVersion());
        statusCmdResponseJo.put("meterState", meterState);
        addXMLMemoryStatusElements(statusCmdResponseJo, context);
        MeterStatus meterStatus = MeterStatus.getInstance();
        long lastOperation = meterStatus.getCmdQueueLastOperation(context);
        // A last-operation time of 0 or less means none is recorded, so cq_success is omitted;
        // otherwise TimeUtils formats it as a time.
        if (lastOperation > 0)
            statusCmdResponseJo.put(STATUS_CMD_PARAM_CQ_SUCCESS, timeUtils.formatTime(lastOperation));
        // Overdue time is sent only when positive, formatted as a duration rather than a clock
        // time.
        if (meterStatus.getCmdQueuePostDue(context) > 0)
            statusCmdResponseJo.put(STATUS_CMD_PARAM_CQ_OVER_DUE, timeUtils.formatDuration(meterStatus.getCmdQueuePostDue(context)));
        statusCmdResponseJo.put(STATUS_CMD_PARAM_LOG_COUNT, String.valueOf(meterStatus.getLogFilesCount(context))); // log_count
        statusCmdResponseJo.put(STATUS_CMD_PARAM_LOG_SIZE, String.valueOf(meterStatus.getLogFilesSize(context))); // log_size
        // 0 means the device has no phone radio
        if (telephonyStatus.getPhoneType(context) != 0)
            addCellularData(statusCmdResponseJo, context);
        // Wi-Fi details need all three conditions: the wifi_loc_info_enabled preference (true when
        // unset), Wi-Fi switched on, and a live connection.
        if (meterSdkParams.getBoolPref(context, "wifi_loc_info_enabled", true) && connectivityInfo.isWifiEnabled() && connectivityInfo.isWifiConnected(context)) {
            addWiFiData(connectivityInfo, statusCmdResponseJo);
        }
        statusCmdResponseJo.put(STATUS_CMD_PARAM_ALARM_RESTARTS, String.valueOf(meterStatus.getOnAlarmCount(context))); // alarm_restarts
        statusCmdResponseJo.put(STATUS_CMD_PARAM_MISSED_OPS_COUNT, String.valueOf(meterStatus.getMissedOpsCount(context))); // missed_ops_count
        String netOpName = telephonyStatus.getNetworkOperatorName(context);
        // The operator name is omitted when null or empty instead of being sent blank.
        if ((netOpName != null) && (netOpName.length() > 0)) {
            statusCmdResponseJo.put(STATUS_CMD_PARAM_NET_OP_NAME, netOpName); // network_operator_name
        }
        addLocaleData(statusCmdResponseJo, context);
    }

    /**
     * Writes ssid only when it is non-empty; link speed and RSSI are always written, as decimal
     * strings.
     */
    private void addWiFiData(ConnectivityInfo connectivityInfo, JSONObject statusCmdResponseJo) throws JSONException {
        JSONObject wifiJo = new JSONObject();
        statusCmdResponseJo.put(STATUS_CMD_PARAM_WIFI, wifiJo);
        String ssid = connectivityInfo.getWifiSsid();
        if (!ssid.equals(""))
            wifiJo.put("ssid", ssid);

        wifiJo.put(STATUS_CMD_PARAM_LINKSPEED, String.valueOf(connectivityInfo.getWifiLinkSpeed()));
        wifiJo.put("rssi", String.valueOf(connectivityInfo.getWifiRssi()));
    }

    /**
     * init holds the language and country saved under the locale_*_at_init preferences; curr holds
     * Locale.getDefault() at report time.
     */
    private void addLocaleData(JSONObject statusCmdResponseJo, Context context) throws JSONException {
        JSONObject localeJo = new JSONObject();
        statusCmdResponseJo.put(STATUS_CMD_PARAM_LOCALE, localeJo);
        String language = meterSdkParams.getStringPref(context, "locale_language_at_init");
        String country = meterSdkParams.getStringPref(context, "locale_country_at_init");
        // The init block is written when either value is non-empty. org.json drops a key whose
        // value is null, so init may hold only one of the two fields.
        if (((language != null) && (language.length() > 0)) || ((country != null) && (country.length() > 0))) {
            JSONObject localeInitJo = new JSONObject();
            localeJo.put(STATUS_CMD_PARAM_LOCALE_INIT, localeInitJo);
            localeInitJo.put(STATUS_CMD_PARAM_LOCALE_LANGUAGE, language);
            localeInitJo.put(STATUS_CMD_PARAM_LOCALE_COUNTRY, country);
        }
        Locale currLocale = Locale.getDefault();
        JSONObject localeCurrJo = new JSONObject();
        localeJo.put(STATUS_CMD_PARAM_LOCALE_CURR, localeCurrJo);
        // Locale returns empty strings for missing parts; for example, a locale with no country
        // gives "country":"".
        localeCurrJo.put(STATUS_CMD_PARAM_LOCALE_LANGUAGE, currLocale.getLanguage());
        localeCurrJo.put(STATUS_CMD_PARAM_LOCALE_COUNTRY, currLocale.getCountry());
    }

    /**
     * Phone type and network type go in as text from TelephonyStatus, and mcc_mnc only when
     * non-null. With loc_info_enabled (true when unset), a CDMA phone (type 2) adds sid, nid and
     * bsid, and a GSM phone (type 1) adds cell_id; other types add no cell sub-object. rssi and
     * call_state are always written.
     */
    private void addCellularData(JSONObject statusCmdResponseJo, Context context) throws JSONException {
        JSONObject cellularJo = new JSONObject();
        statusCmdResponseJo.put(STATUS_CMD_PARAM_CELLULAR, cellularJo);
        cellularJo.put(STATUS_CMD_PARAM_PHONE_TYPE, telephonyStatus.getPhoneTypeStr(context)); // phone_type
        cellularJo.put(STATUS_CMD_PARAM_NETWORK_TYPE, telephonyStatus.getNetworkTypeStr(context)); // network_type
        String mccMnc = telephonyStatus.getMccMnc(context);
        if (mccMnc != null)
            cellularJo.put("mcc_mnc", mccMnc); // mcc_mnc
        if (meterSdkParams.getBoolPref(context, "loc_info_enabled", true)) {
            switch (telephonyStatus.getPhoneType(context)) {
                case 2: // CDMA
                    JSONObject cdmaJo = new JSONObject();
                    cellularJo.put("cdma", cdmaJo);
                    int sid = telephonyStatus.getSid(context);
                    // A negative id is sent as an empty string: sid -1 gives "sid":"" while 4
                    // gives "4". The same rule holds for nid, bsid and cell_id below.
                    if (sid >= 0)
                        cdmaJo.put("sid", String.valueOf(sid));
                    else
                        cdmaJo.put("sid", "");
                    int nid = telephonyStatus.getNid(context);
                    if (nid >= 0)
                        cdmaJo.put("nid", String.valueOf(nid));
                    else
                        cdmaJo.put("nid", "");
                    int bsId = telephonyStatus.getBsId(context);
                    if (bsId >= 0)
                        cdmaJo.put("bsid", String.valueOf(bsId));
                    else
                        cdmaJo.put("bsid", "");
                    break;
                case 1: // GSM
                    JSONObject gsmJo = new JSONObject();
                    cellularJo.put("gsm", gsmJo);
                    int cellId = telephonyStatus.getCellId(context);
                    if (cellId >= 0)
                        gsmJo.put("cell_id", String.valueOf(cellId));
                    else
                        gsmJo.put("cell_id", "");
                    break;
            }
        }
        cellularJo.put("rssi", String.valueOf(telephonyStatus.getRssi(context))); // rssi
        cellularJo.put("call_state", telephonyStatus.getCallStateStr(context));
    }

    /**
     * Hands the ack object to MeterSdkCollector, which writes the parameters into it directly.
     */
    private void addParams(JSONObject ackJo, Context context) throws JSONException {
        MeterSdkCollector meterSdkCollector = MeterSdkCollector.getInstance(context);
        meterSdkCollector.appendParams(ackJo);
    }

    /**
     * Writes RAM total and used plus the meter's own RAM use, then disk total and used, each as a
     * decimal string.
     */
    private void addXMLMemoryStatusElements(JSONObject statusCmdResponseJo, Context context) throws JSONException {
        MemoryStatus memStatus = new MemoryStatus(context);
        // values are reported in megabytes
        MemoryStatus.RamInfo ramInfo = memStatus.getRamUsage(1048576L);
        statusCmdResponseJo.put(STATUS_CMD_PARAM_RAM, getAsString(ramInfo.total)); // ram
        statusCmdResponseJo.put(STATUS_CMD_PARAM_RAM_USED, getAsString(ramInfo.used)); // ram_used
        statusCmdResponseJo.put(STATUS_CMD_PARAM_METER_RAM_USED, getAsString(ramInfo.appUsedNMM)); // meter_ram_used
        MemoryStatus.MemInfo memInfo = memStatus.getDiskUsage(1048576L);
        statusCmdResponseJo.put(STATUS_CMD_PARAM_DISK, getAsString(memInfo.total)); // disk
        statusCmdResponseJo.put(STATUS_CMD_PARAM_DISK_USED, getAsString(memInfo.used)); // disk_used
    }

    /**
     * Returns the decimal text of longVal; for example, 512 gives "512".
     */
    public String getAsString(long longVal) {
        try {
            return Long.toString(longVal);
        } catch (Exception e) {
            FDL.w(TAG, "Exception", e);
        }
        return "0";
    }

    public int handleInputStream(InputStream in) throws Exception {
        return 0;
    }

}
