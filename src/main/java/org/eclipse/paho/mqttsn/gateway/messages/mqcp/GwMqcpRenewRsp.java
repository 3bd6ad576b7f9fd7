/*
 * Models the renew-certificate reply for a gateway. It is either built for sending, with an ack
 * flag and a topic formatted with the device id, or parsed from received bytes. When parsing, the
 * base class first reads the 7-byte header and the flag, then parseRenewData branches on that
 * header. A renew reply carries a length-prefixed JSON body holding the certificates and the renew
 * window, a not-found header marks an invalid user, and an ack/nack header is only logged.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

/**
 * Gateway MQCP "renew cert" response
 */
public class GwMqcpRenewRsp extends MqcpMessage {

    boolean ack;
    boolean invalidUser = false;
    String mac;
    byte[] clientCert = null;
    byte[] intermediateCert = null;
    /**
     * Stays -1 unless the JSON body supplies renewWindow.
     */
    Integer renewWindow = -1; 

    public GwMqcpRenewRsp(String deviceId, boolean ack, int qos){
        super(MQCP_GW_RENEW_CERT_RSP_HEADER, (byte)(ack ? 1:0), qos);
        this.topic = String.format(MQCP_GW_RENEW_RESP_TOPIC_FMT, deviceId);
        this.ack = ack;
    }
    /**
     * The base constructor has already run parseData, so msgHeader and flag are set before
     * parseRenewData reads them.
     */
    public GwMqcpRenewRsp(byte[] data, int qos){
        super(data, qos);
        parseRenewData(data);
    }

    public void setAck(boolean ack){
        this.ack = ack;
        this.flag = (byte)(ack ? 1:0);
    }

    public boolean getInvalidUser(){
        return invalidUser;
    }

    public byte[] getClientCert(){
        return clientCert;
    }
    public byte[] getIntermediateCert(){
        return intermediateCert;
    }
    public Integer getRenewWindow(){
        return renewWindow;
    }

    /*
    {
        "deviceCert": "<device cert string>",
        "intermediateCert": "<intermediate cert string>",
        "renewWindow": <int>
    }
    */
    public void parseRenewData(byte[] data){
        // A flag byte of 1 means ack; any other value means nack.
        ack = (flag == 1);
        if(Arrays.equals(msgHeader, MQCP_GW_RENEW_CERT_RSP_HEADER)){
            invalidUser = false;
            //cert renew response has payload
            if(data.length < 10){
                GatewayLogger.log(5, "GwMqcpRenewRsp - renew response has no length");
                return;
            }
            // Bytes 8 and 9, after the header and flag, hold a big-endian body length; for example
            // 0x00 0x78 gives 120, so the whole message must be exactly 130 bytes.
            ByteBuffer b = ByteBuffer.allocate(Short.BYTES); 
            b.order(ByteOrder.BIG_ENDIAN); 
            b.put(data[8]); 
            b.put(data[9]); 
            short dataLen = b.getShort(0); 
            if(data.length != 10 + dataLen){
                GatewayLogger.log(5, "GwMqcpRenewRsp - renew response length mismatch: " + data.length + "!=" + (10 + dataLen));
                return;
            }
            byte[] jsonData = new byte[dataLen];
            System.arraycopy(data, 10, jsonData, 0, dataLen);
            String dataStr = new String(jsonData,StandardCharsets.UTF_8);
            JSONObject jObject;
            try 
            {
                jObject = new JSONObject(dataStr);
                String tmpStr = null;
                // org.json getString and getInt throw when a key is missing or has the wrong type,
                // so the catch below stops parsing there and fields later in this order keep their
                // defaults.
                tmpStr = jObject.getString("deviceCert");
                if(tmpStr != null){
                    GatewayLogger.log(2, "GwMqcpRenewRsp -  client cert: " + tmpStr);
                    byte[] tmpBuf = tmpStr.getBytes();
                    clientCert = Arrays.copyOf(tmpBuf, tmpBuf.length);
                }
                tmpStr = jObject.getString("intermediateCert");
                if(tmpStr != null){
                    GatewayLogger.log(2, "GwMqcpRenewRsp -  intermediate cert: " + tmpStr);
                    byte[] tmpBuf = tmpStr.getBytes();
                    intermediateCert = Arrays.copyOf(tmpBuf, tmpBuf.length);
                }
                Integer tmpInt = null;
                tmpInt = jObject.getInt("renewWindow");
                if(tmpInt != null){
                    GatewayLogger.log(2, "GwMqcpRenewRsp -  renewWindow: " + tmpInt);
                    renewWindow = tmpInt;
                }
            }
            catch (Exception e)
            {
                GatewayLogger.log(5, "GwMqcpRenewRsp - failed create cert json object: " + e.toString());
                return;
            }
        } else if (Arrays.equals(msgHeader, MQCP_NOT_FOUND_HEADER)){
            // For a not-found reply no body is parsed, and getInvalidUser reports true.
            invalidUser = true;
            GatewayLogger.log(5, "GwMqcpRenewRsp - not found");
        } else if (Arrays.equals(msgHeader, MQCP_ACK_NACK_HEADER)) {
            GatewayLogger.log(4, "GwMqcpRenewRsp - NACK " + ack);
        } else {
            GatewayLogger.log(5, "GwMqcpRenewRsp - unknown header: " + msgHeader.toString());
        }
    }
}
