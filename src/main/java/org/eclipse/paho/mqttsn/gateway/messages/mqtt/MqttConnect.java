package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/**
 * MQTT CONNECT, sent by the gateway to open its broker session.
 */
public class MqttConnect extends MqttMessage {

    private String protocolName;
    private int protocolVersion;
    private boolean willRetain;
    private int willQoS;
    private boolean will;
    private boolean cleanStart;
    private int keepAlive;
    private String clientId;
    private String willTopic;
    private byte[] willMessage;
    private boolean authUserName;
    private String userName;
    private boolean authPassword;
    private String password;

    public MqttConnect() {
        super(CONNECT);
    }

    /**
     * Will QoS and will retain are only encoded when the will flag is set, as the protocol
     * requires; the user name and password are written when their flags are set.
     */
    @Override
    public byte[] toBytes() {
        int flags = 0;
        if (authUserName) flags |= 0x80;
        if (authPassword) flags |= 0x40;
        if (will) {
            if (willRetain) flags |= 0x20;
            flags |= (willQoS & 0x03) << 3;
            flags |= 0x04;
        }
        if (cleanStart) flags |= 0x02;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, protocolName);
        body.write(protocolVersion & 0xFF);
        body.write(flags);
        writeUint16(body, keepAlive & 0xFFFF);
        writeString(body, clientId);
        if (will) {
            writeString(body, willTopic);
            writeBinary(body, willMessage);
        }
        if (authUserName) writeString(body, userName);
        if (authPassword) writeString(body, password);
        return frame(CONNECT << 4, body.toByteArray());
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setWillRetain(boolean willRetain) {
        this.willRetain = willRetain;
    }

    public void setWillQoS(int willQoS) {
        this.willQoS = willQoS;
    }

    public void setWill(boolean will) {
        this.will = will;
    }

    public void setCleanStart(boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    /** Keep-alive in seconds. */
    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setWillTopic(String willTopic) {
        this.willTopic = willTopic;
    }

    public void setWillMessage(byte[] willMessage) {
        this.willMessage = willMessage;
    }

    /** Sets the user name flag (0x80). */
    public void setAuthUserName(boolean authUserName) {
        this.authUserName = authUserName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Sets the password flag (0x40). */
    public void setAuthPassword(boolean authPassword) {
        this.authPassword = authPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
