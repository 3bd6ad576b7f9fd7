package org.eclipse.paho.mqttsn.gateway.broker.tcp;

import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The gateway's MQTT connection to the broker over TCP: over TLS with the client certificate and
 * key of the configuration when it has them (and its root certificate as the trust anchor when
 * given). A reader thread hands each frame from the broker to the GWDispatcher as an MQTT message
 * for the gateway's address, and reports a lost connection there as control message 1.
 */
public class TCPBrokerInterface {
    private final GatewayAddress address;
    private Socket socket;
    private OutputStream out;
    private volatile boolean running;
    private boolean invalidUser;

    public TCPBrokerInterface(GatewayAddress address) {
        this.address = address;
    }

    public synchronized void initialize() throws MqttsException {
        try {
            String host = GWParameters.getBrokerURL();
            int port = GWParameters.getBrokerTcpPort();
            socket = GWParameters.getCert() != null && GWParameters.getKey() != null
                    ? createSslContext().getSocketFactory().createSocket() : new Socket();
            socket.connect(new InetSocketAddress(host, port), 30000);
            out = socket.getOutputStream();
            running = true;
            Socket readSocket = socket;
            new Thread(() -> read(readSocket), "TCPBrokerInterface " + host).start();
        } catch (Exception e) {
            throw new MqttsException("connect to broker: " + e);
        }
    }

    private SSLContext createSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", readPrivateKey(GWParameters.getKey()), new char[0],
                getClientCertList().toArray(new Certificate[0]));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        String rootCert = GWParameters.getRootCert();
        if (rootCert == null) {
            trustManagers.init((KeyStore) null);
        } else {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            int index = 0;
            for (Certificate certificate : readCertificates(rootCert.getBytes(StandardCharsets.UTF_8))) {
                trustStore.setCertificateEntry("root" + index++, certificate);
            }
            trustManagers.init(trustStore);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * The certificates of a PEM text (one or a chain).
     */
    private static Collection<? extends Certificate> readCertificates(byte[] pem) throws CertificateException {
        return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem));
    }

    private static PrivateKey readPrivateKey(byte[] pem) throws IOException {
        try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(pem), StandardCharsets.UTF_8))) {
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            return object instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) object).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) object);
        }
    }

    /**
     * Reads frames (type byte, remaining length, body) until the socket closes or a frame is
     * malformed.
     */
    private void read(Socket readSocket) {
        try {
            DataInputStream in = new DataInputStream(readSocket.getInputStream());
            while (true) {
                int first = in.read();
                if (first < 0) {
                    break;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(first);
                int length = 0;
                int multiplier = 1;
                int digit;
                do {
                    digit = in.readUnsignedByte();
                    frame.write(digit);
                    length += (digit & 0x7F) * multiplier;
                    multiplier *= 128;
                } while ((digit & 0x80) != 0);
                byte[] body = new byte[length];
                in.readFully(body);
                frame.write(body);
                MqttMessage mqttMessage = MqttMessage.decode(frame.toByteArray());
                if (mqttMessage != null) {
                    Message msg = new Message(address);
                    msg.setType(2);
                    msg.setMqttMessage(mqttMessage);
                    GWDispatcher.getInstance().putMessage(msg);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A malformed frame ends the session as a lost connection does.
            GatewayLogger.log(2, "TCPBrokerInterface read: " + e);
        }
        try {
            readSocket.close();
        } catch (IOException e) {
            GatewayLogger.log(2, "TCPBrokerInterface close: " + e);
        }
        if (running && readSocket == socket) {
            running = false;
            postControl(1);
        }
    }

    private void postControl(int type) {
        ControlMessage control = new ControlMessage();
        control.setMsgType(type);
        Message msg = new Message(address);
        msg.setType(3);
        msg.setControlMessage(control);
        GWDispatcher.getInstance().putMessage(msg);
    }

    public synchronized void sendMsg(MqttMessage message) throws MqttsException {
        if (out == null) {
            throw new MqttsException("not connected to the broker");
        }
        try {
            out.write(message.toBytes());
            out.flush();
        } catch (IOException e) {
            throw new MqttsException("send to broker: " + e);
        }
    }

    public synchronized void disconnect() {
        running = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                GatewayLogger.log(2, "TCPBrokerInterface close: " + e);
            }
        }
        out = null;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Reconnects with the renewed certificate: the session ends (control message 1) and a new one
     * is asked for (control message 11, which is queued after it).
     */
    public void connectionRenew() {
        disconnect();
        postControl(11);
        postControl(1);
    }

    /**
     * The client certificate chain of the configuration; empty when it has none.
     */
    public List<X509Certificate> getClientCertList() {
        List<X509Certificate> certificates = new ArrayList<>();
        byte[] chain = GWParameters.getCert();
        if (chain != null) {
            try {
                for (Certificate certificate : readCertificates(chain)) {
                    certificates.add((X509Certificate) certificate);
                }
            } catch (Exception e) {
                GatewayLogger.log(4, "TCPBrokerInterface certificate: " + e);
            }
        }
        return certificates;
    }

    public void setInvalidUser(boolean invalidUser) {
        this.invalidUser = invalidUser;
    }

    public boolean getInvalidUser() {
        return invalidUser;
    }

    public Address getAddress() {
        return address;
    }

    public String getClientId() {
        return GWParameters.getGwId();
    }

    /**
     * Whether messages can be sent now.
     */
    public synchronized boolean checkStreamOut() {
        return out != null && socket != null && !socket.isClosed();
    }
}
