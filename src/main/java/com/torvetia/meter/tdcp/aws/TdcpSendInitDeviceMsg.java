/*
 * Builds and writes the JSON body of the init-device POST. The caller runs config first to set the
 * method, then sendData. sendData gets the body from getBodyData, which fetches device info and
 * the old EMM hardware ID and passes them to createCommonInitPacket. The body holds "hardwareid"
 * and "src", the latter taken from the stored "os" preference. Errors in sendData are logged and
 * swallowed, so the caller gets no signal of failure.
 */
package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import com.torvetia.meter.tdcp.TdcpFormatFactory;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;

import org.json.JSONObject;

/**
 * Sends the init device message.
 */
public class TdcpSendInitDeviceMsg {

    private static final TdcpSendInitDeviceMsg instance = new TdcpSendInitDeviceMsg();

    public static TdcpSendInitDeviceMsg getInstance() {
        return instance;
    }

    private final String TAG = "OMA:TdcpSendInitDeviceMsg";
    private final CommonStrings commonStrings;
    private final MeterSdkParams params;
    private final TdcpFormatFactory tdcpFormatFactory;

    public TdcpSendInitDeviceMsg() {
        commonStrings = CommonStrings.getInstance();
        params = MeterSdkParams.getInstance();
        tdcpFormatFactory = TdcpFormatFactory.getInstance();
    }

    public String createInitPacket(Context context, String tdcp) throws UnsupportedEncodingException {
        return "";
    }

    public String createSecondInitPacket(Context context, String tdcp) throws UnsupportedEncodingException {
        return "";
    }

    private final String POST = "POST";
    private final String SRC = "src";
    private final String HARDWARE_ID = "hardwareid";
    private final String SEND_DATA = "sendData - shows as body for AWS: ";
    private final String CREATE_COMMON_INIT_PACKET = "createCommonInitPacket";

    /**
     * The result holds exactly two entries. The hardware ID comes from deviceInfo and src comes
     * from the "os" string preference. A null deviceInfo throws here, which sendData then catches.
     */
    public JSONObject createCommonInitPacket(Context context, DeviceInfo deviceInfo, String emmHWID, String tdcp) throws Exception {
        FDL.d(TAG, CREATE_COMMON_INIT_PACKET);
        JSONObject root = new JSONObject();
        root.put(getEncodedString(HARDWARE_ID, "UTF-8"), getEncodedString(deviceInfo.getHardwareId(), "UTF-8"));
        MeterSdkConstants.getInstance();
        root.put(getEncodedString(SRC, "UTF-8"), getEncodedString(this.params.getStringPref(context, "os"), "UTF-8"));

        return root;
    }

    /**
     * Gets encoded string
     *
     * @param param           the parameter
     * @param charsetEncoding the charset encoding.
     * @return the encoded string
     */
    private String getEncodedString(String param, String charsetEncoding) {
        return param;
    }

    /**
     * Must run before sendData, because HttpURLConnection rejects setRequestMethod once the
     * connection is made, and getOutputStream connects it.
     */
    public void config(HttpURLConnection conn) throws Exception{
        conn.setRequestMethod(POST);
    }

    private String getBodyData(Context context, String tdcp, String httpData) throws Exception {
        DeviceInfoMeter deviceInfoMeter = DeviceInfoMeter.getInstance();
        DeviceInfo deviceInfo = deviceInfoMeter.retrieveDeviceInfo(context, tdcp, false);
        String hwid = Utility.getOldEMMHardwareID(context, false);
        JSONObject root = createCommonInitPacket(context, deviceInfo, hwid, httpData);
        FDL.d(TAG, SEND_DATA + root);
        return root.toString();
    }

    /**
     * Exceptions are logged rather than rethrown despite the throws clause. The finally block
     * closes the stream on both success and failure paths.
     */
    public void sendData(HttpURLConnection conn, Context context, String tdcp, String httpData) throws Exception {
        OutputStream out = null;

        try {
            String str = getBodyData(context, tdcp, httpData);
            // The length is measured in UTF-8 bytes, not characters, so the fixed streaming length
            // matches what is written. For example, an "é" counts as 2 bytes but 1 char. The
            // length must be set before getOutputStream.
            byte[] body = str.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            out = conn.getOutputStream();
            out.write(body);
            out.flush();
        } catch (Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(TAG, "Exception", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    ExceptionUtil.getInstance();
                    FDL.e(TAG, "Exception", e);
                }
            }
        }
    }

    /**
     * Gets masked uri
     *
     * @param tdcp the tdcp
     * @return the masked uri
     */
    public String getMaskedUri(String tdcp) {
        return tdcp;
    }
}
