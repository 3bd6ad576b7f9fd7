/*
 * Models a device/gateway record that travels as a JSON object, in either direction. The
 * byte-array constructor decodes an incoming payload into the fields. The two field constructors
 * go the other way: they encode a new JSON payload, which getPayload returns. The public key
 * constants are shared by the decode and encode paths. The topic constants are format strings with
 * %s placeholders. The getters read the package-private fields, and no constructor here assigns
 * topic.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public abstract class PiMessage {

    private static final String TAG = "PiMessage";

    private static final String VERSION1 = "v1";

    public static final String DEVICE_PROV_VERSION = "version";
    public static final String DEVICE_PROV_DEVICE = "device";
    public static final String DEVICE_PROV_DEVICE_ID = "device_id";

    public static final String DEVICE_PROV_GATEWAY_ADDRESS = "gateway_address";
    public static final String DEVICE_PROV_GATEWAY_ID = "gateway_id";

    public static final String DEVICE_PROV_RESULT = "result";
    public static final String DEVICE_PROV_DEVICE_ADDRESS = "device_address";
    public static final String DEVICE_PROV_DEVICE_KEY = "device_key";

    public static final String DEVICE_PROV_TIME = "time";
    public static final String DEVICE_PROV_TIMESTAMP = "timestamp";

    public static final String DEVICE_MAC_ADDRESS = "device_mac_address";

    /**
     * The first two templates take one %s. The ack template takes two:
     * String.format(TOPIC_GATEWAY_PROVISION_ACK_NAME, a, b) puts a after household/ and b after
     * device/.
     */
    public static final String TOPIC_PI_PROVISION_NAME = "/pi/gw/v1/provision/%s";
    public static final String TOPIC_GATEWAY_PROVISION = "/gw/v1/provision/%s";

    public static final String TOPIC_GATEWAY_PROVISION_ACK_NAME = "/gw/v1/household/%s/device/%s";

    /**
     * Which fields get set depends on the constructor. Decoding sets the JSON-backed ones (type,
     * ids, addresses, key, time, timestamp, result) but not flag, qos, payload or
     * deviceMacAddress. The builders set only flag, qos, payload and, in the second builder,
     * deviceMacAddress. So getDeviceId, getDeviceKey and getDeviceAddress return null or 0 on a
     * built message.
     */
    byte flag;
    int deviceType;
    String deviceId;
    String gatewayId;
    int gatewayAddress;
    String timestamp;
    long time;
    int qos;
    byte[] payload;
    String topic;
    int deviceAddress;
    String deviceMacAddress;
    String deviceKey;
    int result;

    enum PayloadType {gwhousehold, gwprovision, pigwprovision};

    /**
     * Throws when payload is null or the text is not a JSON object. The JSON parse error is
     * wrapped, so callers get a plain Exception with it as the cause.
     */
    public PiMessage(byte[] payload) throws Exception{
        JSONObject message = null;

        if (payload == null) {
            throw new Exception("Empty payload for PiMessage");
        }

        // Decodes with the platform default charset, the same one getBytes() uses in the builders.
        String s = new String(payload);
        try {
              message = new JSONObject(s);
        } catch (Exception e) {
            throw new Exception(e);
        }

        // every field is optional; missing or mistyped ones keep their defaults
        try {
            this.deviceType = message.getInt(DEVICE_PROV_DEVICE);
        } catch (Exception e) {

        }

        try {
            this.time = message.getLong(DEVICE_PROV_TIME);
        } catch (Exception e) {

        }

        try {
            this.deviceId = message.getString(DEVICE_PROV_DEVICE_ID);
        } catch (Exception e) {

        }
        try {
            this.timestamp = message.getString(DEVICE_PROV_TIMESTAMP);
        } catch (Exception e) {

        }

        try {
            this.gatewayAddress = message.getInt(DEVICE_PROV_GATEWAY_ADDRESS);
        } catch (Exception e) {

        }

        try {
            this.gatewayId = message.getString(DEVICE_PROV_GATEWAY_ID);
        } catch (Exception e) {

        }

        try {
            this.deviceAddress = message.getInt(DEVICE_PROV_DEVICE_ADDRESS);
        } catch (Exception e) {

        }

        try {
            this.deviceKey = message.getString(DEVICE_PROV_DEVICE_KEY);
        } catch (Exception e) {

        }

        try {
            this.result = message.getInt(DEVICE_PROV_RESULT);
        } catch (Exception e) {

        }
    }

    /**
     * Builds an outgoing payload stamped with the current time. On any JSON error the exception is
     * logged at level 5 and payload stays null.
     */
    public PiMessage(int deviceType, String deviceId, String gatewayId, int gatewayAddress, byte flag, int qos) {
        this.qos = qos;
        this.flag = flag;

        try {
            Date now = new Date();
            // SimpleDateFormat writes Z letters as an RFC 822 offset, so with the zone set to UTC
            // the timestamp ends in +0000.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject message = new JSONObject();
            message.put(DEVICE_PROV_VERSION, VERSION1);
            message.put(DEVICE_PROV_DEVICE, deviceType);
            message.put(DEVICE_PROV_DEVICE_ID, deviceId);
            message.put(DEVICE_PROV_GATEWAY_ADDRESS, gatewayAddress);
            message.put(DEVICE_PROV_GATEWAY_ID, gatewayId);
            // Whole seconds since the epoch, by truncating division: 5,999 ms gives 5.
            message.put(DEVICE_PROV_TIME, now.getTime() / 1000);
            message.put(DEVICE_PROV_TIMESTAMP, df.format(now));

            this.payload = message.toString().getBytes();
        } catch (Exception e) {
            GatewayLogger.log(5, TAG + (": " + e.toString()));
        }
    }

    /**
     * Works like the builder above, but for a caller-given time in seconds, and it adds device key
     * and device address to the JSON. deviceMacAddress is kept on the object only and is not
     * written into the payload.
     */
    public PiMessage(int deviceType, String deviceId, String gatewayId,
                   int gatewayAddress, int deviceAddress, String deviceMacAddress, String deviceKey,
                   byte flag, int qos, long time) {
        this.qos = qos;
        this.flag = flag;
        this.deviceMacAddress = deviceMacAddress;

        try {
            // Seconds become milliseconds with a long multiply, and the later /1000 gives the
            // input back. For example, time 42 becomes 42,000 ms, then 42 again. The timestamp
            // therefore describes that given moment, not now.
            Date now = new Date(time * 1000L);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject message = new JSONObject();
            message.put(DEVICE_PROV_VERSION, VERSION1);
            message.put(DEVICE_PROV_DEVICE, deviceType);
            message.put(DEVICE_PROV_DEVICE_ID, deviceId);
            message.put(DEVICE_PROV_GATEWAY_ADDRESS, gatewayAddress);
            message.put(DEVICE_PROV_GATEWAY_ID, gatewayId);
            // In org.json, putting a null value removes the key. So a null deviceKey or deviceId
            // is left out of the payload rather than written as null.
            message.put(DEVICE_PROV_DEVICE_KEY, deviceKey);
            message.put(DEVICE_PROV_DEVICE_ADDRESS, deviceAddress);
            message.put(DEVICE_PROV_TIME, now.getTime() / 1000);
            message.put(DEVICE_PROV_TIMESTAMP, df.format(now));

            this.payload = message.toString().getBytes();
        } catch (Exception e) {
            GatewayLogger.log(5, TAG + (": " + e.toString()));
        }
    }

    public void setFlag(byte flag){
        this.flag = flag;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public byte getFlag() {
        return flag;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceMacAddress(){
        return deviceMacAddress;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * Returns the array itself, so a caller that changes it changes this message's payload. A
     * decoded message has no payload here.
     */
    public byte[] getPayload() {
        return payload;
    }
}
