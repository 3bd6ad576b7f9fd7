/*
 * Runs the gateway's own MQTT session to the broker as one shared instance: it subscribes a fixed
 * topic list one topic at a time, routes the broker's publishes to handlers, and sends reports,
 * certificate renewals and provisioning messages. Callers get the instance with getInstance, call
 * initialize, then subscribeTopics; each matching SUBACK in handleSubAck subscribes the next
 * topic, and the last one flushes buffered messages and any due report. Every outgoing message
 * passes through sendMqttMessage, which buffers it and asks the dispatcher for a connection while
 * the gateway is disconnected. Incoming QoS 2 publishes and outgoing QoS 1 and 2 publishes share
 * one table keyed by message id, which a periodic timer task empties in two phases.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.GatewayHealthStatus;
import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpCmdReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpDataXfer;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpRenewReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpRenewRsp;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpGwCmdExe;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpGwDataXferAck;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.WearMqcpLwt;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessageId;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwHousehold;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiGwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

/**
 * MQCP Message Handler
 */
public class MqcpMsgHandler {

    /**
     * Time of the last report attempt from System.currentTimeMillis; 0 means none yet, so
     * scheduleMqcpDataMessage skips the cadence check. reportCadence is compared directly with the
     * gap between two such readings.
     */
    private long lastReport = 0;
    private long reportCadence = 3600L;

    private static final int DEFAULT_QOS = 2;        // default QoS=2

    private static final int MSG_TIMEOUT = 1000;

    // The GW broker client Id
    private String clientId;

    // List of topics for the GW broker connection
    private Vector<String> subscribeTopics = new Vector();

    /**
     * Number of topics built in getInstance; the expiry timer starts once this many subscriptions
     * have been acknowledged.
     */
    private int nInitMqcpGwTopics = 0;

    /**
     * Size of the topic list taken at initialize; the subscription chain stops at this count and
     * reaching it triggers initSubscribeComplete.
     */
    private int nInitSubscribeTopics = 0;

    /**
     * Count of acknowledged subscriptions in the current pass, which is also the index of the next
     * topic to subscribe; initialize resets it to 0.
     */
    private int nSubscribeTopics = 0;

    /**
     * Message id of the one outstanding SUBSCRIBE; only a SUBACK carrying this id advances the
     * chain.
     */
    private int waitingForSubAckId = 0;

    // Every gateway broker connection appears as a task
    private TCPBrokerInterface brokerInterface = null;

    // Message Handler for Gateway-broker Interface
    private GatewayMsgHandler gatewayMsgHandler = null;

    // Thread for creating a subscription
    private Thread subscribingThread;

    /**
     * Created once, on the first pass whose acknowledged subscriptions reach nInitMqcpGwTopics,
     * and never replaced afterwards.
     */
    private Timer timer = null;

    // Last TimerTask
    private MqcpTimerTask mqcpMsgTimerTask;

    /**
     * The single shared handler; created lazily in getInstance under the class lock.
     */
    private static MqcpMsgHandler instance = null;
    /**
     * Receives the control message that asks for a broker connection attempt.
     */
    private GWDispatcher gwDispatcher = GWDispatcher.getInstance();
    /**
     * Used for the system and local broadcasts; replaced on every getInstance call.
     */
    private Context appContext;

    /**
     * Set when a report is due but the gateway is not connected; initSubscribeComplete sends the
     * report once subscriptions finish, and sendMqcpDataMessage clears it.
     */
    private boolean mqcpDataMessageIsDue = false;

    /**
     * Keyed by MQTT message id. Holds incoming QoS 2 publishes until their PUBREL, and outgoing
     * QoS 1 and 2 publishes; sendMqttMessage refuses publishes while it is null, so initialize
     * must run first. Its monitor also guards qos2MessageExpiringVector.
     */
    private Hashtable<Integer, MqttPublish> qos2MessageTable;

    /**
     * Ids marked by the previous timer run; the next run removes them from qos2MessageTable.
     */
    private Vector<Integer> qos2MessageExpiringVector;

    /**
     * Lifetime of a buffered outgoing message in seconds, matching the seconds timestamps stored
     * in MQTTMsg.
     */
    private final Long MQTTMsgExpiration = 300L;

    /**
     * Pairs a buffered message with the time it was queued, in seconds since the epoch.
     */
    private class MQTTMsg{
        MQTTMsg(Long t,MqttMessage m){
            timeStamp = t;
            message = m;
        }
        private Long timeStamp;
        private MqttMessage message;
    }

    /**
     * Messages queued while disconnected, sent in insertion order by sendBufferedMqttMessage.
     */
    private ArrayList<MQTTMsg> mqttMessagesToSend = new ArrayList<>();

    /**
     * Lazily creates the shared handler and rebinds it to the caller's message handler, broker
     * interface and context; initialize must still be called before subscribing.
     */
    public static synchronized MqcpMsgHandler getInstance(GatewayMsgHandler _gatewayMsgHandler, String _clientId, TCPBrokerInterface _brokerInterface, Context context) {
        if (instance == null) {
            instance = new MqcpMsgHandler();
        }

        // Topics are rebuilt only when a different non-null client id is given. A null id keeps the
        // previous topics. The handler, broker interface and context are replaced on every call.
        if (_clientId != null &&
                (instance.clientId == null ||
                        instance.clientId.compareTo(_clientId) != 0)) {
            // Empties the old list so a new client id's topics replace, not join, the previous
            // ones.
            instance.subscribeTopics.removeAllElements();

            instance.subscribeTopics.add(String.format("/mqcp/gw/v1/data/%s", _clientId));

            instance.subscribeTopics.add(String.format("/pi/gw/v1/cert/renew/%s", _clientId));

            instance.subscribeTopics.add(String.format("/pi/gw/v1/provision/%s", _clientId));

            // The server's commands and the household wearables' last wills.
            instance.subscribeTopics.add(String.format(MqcpMessage.MQCP_GW_CMD_EXE_FMT, _clientId));

            // "+" is the MQTT single-level wildcard, so one subscription covers the last-will
            // topic of every wearable id.
            instance.subscribeTopics.add(String.format(MqcpMessage.WEAR_MQCP_LWT_TOPIC_FMT, "+"));

            // Five topics are added above, so the timer starts after the fifth SUBACK of a pass.
            instance.nInitMqcpGwTopics = instance.subscribeTopics.size();

            instance.clientId = _clientId;
        }

        instance.gatewayMsgHandler = _gatewayMsgHandler;
        instance.brokerInterface = _brokerInterface;
        // A started or restarted gateway reports, and so connects, at once.
        instance.lastReport = 0;
        instance.appContext = context;
        return instance;
    }

    private MqcpMsgHandler() {

    }

    /**
     * Resets the QoS 2 table, its expiry marks and subscription progress for a new session. The
     * old collections are cleared before being replaced, and the topic count taken here fixes
     * where the next subscription chain ends.
     */
    public void initialize() {
        if (instance.qos2MessageTable != null) {
            if (!instance.qos2MessageTable.isEmpty()) {
                instance.qos2MessageTable.clear();
            }
        }
        instance.qos2MessageTable = new Hashtable();

        if (instance.qos2MessageExpiringVector != null) {
            if (!instance.qos2MessageExpiringVector.isEmpty()) {
                instance.qos2MessageExpiringVector.clear();
            }
        }
        instance.qos2MessageExpiringVector = new Vector();

        nSubscribeTopics = 0;

        nInitSubscribeTopics = instance.subscribeTopics.size();
    }

    /**
     * Starts the subscription chain by subscribing only the topic at the current index;
     * handleSubAck subscribes the rest. Once all topics are acknowledged it does nothing.
     */
    public synchronized void subscribeTopics() {
        if (nSubscribeTopics < subscribeTopics.size()) {
            String nextTopic = subscribeTopics.get(nSubscribeTopics);
            subscribeTopic(nextTopic);
        }
    }

    /**
     * Builds a QoS 2 SUBSCRIBE with a fresh id. While disconnected, sendMqttMessage buffers it and
     * requests a connection instead of sending it.
     */
    private synchronized void subscribeTopic(String topic) {

        GatewayLogger.log(Log.VERBOSE, "GW Subscribe "+topic);
        // MQTT SUBSCRIBE message
        MqttSubscribe subscribeMsg = new MqttSubscribe();
        subscribeMsg.setTopicName(topic);
        subscribeMsg.setRequestedQoS(DEFAULT_QOS);
        int msgId = MqttMessageId.getMsgId();
        subscribeMsg.setMsgId(msgId);
        // Stored before the send so a quick SUBACK can already be matched.
        waitingForSubAckId = msgId;

        // Send the MqttMessage to the Broker
        sendMqttMessage(subscribeMsg);
    }

    /**
     * Advances the one-at-a-time subscription chain. With five topics and initialize run after
     * getInstance, the fifth matching SUBACK makes the count 5: it equals nInitMqcpGwTopics, so
     * the timer is created if missing; 5 is not below the list size, so no topic follows; and 5
     * equals nInitSubscribeTopics, so initSubscribeComplete flushes buffered messages and any due
     * report.
     */
    public synchronized void handleSubAck(MqttSuback subAck) {

        if (waitingForSubAckId == subAck.getMsgId()) {
            nSubscribeTopics++;
            GatewayLogger.log(Log.VERBOSE, "GW Sub topics: "+nSubscribeTopics+" of "+subscribeTopics.size());
            // Equality is reached once per pass, after the first nInitMqcpGwTopics topics are
            // acked. The timer is created only once and then survives later passes.
            if (nSubscribeTopics == nInitMqcpGwTopics) {
                if (mqcpMsgTimerTask == null)
                    mqcpMsgTimerTask = new MqcpTimerTask();
                if (timer == null) {
                    timer = new Timer();
                    // The first run comes 1,000,000 ms after scheduling and each later run
                    // 1,000,000 ms after the one before. Because expiry takes two runs, a table
                    // entry survives between one and two periods, about 16.7 to 33.3 minutes.
                    timer.scheduleAtFixedRate(mqcpMsgTimerTask, 1000000, 1000000);
                }
            }
            // The chain continues only below both the current list size and the count taken at
            // initialize.
            if (nSubscribeTopics < subscribeTopics.size() &&
                    nSubscribeTopics < nInitSubscribeTopics) {
                String nextTopic = subscribeTopics.get(nSubscribeTopics);
                subscribeTopic(nextTopic);
            } else if (nSubscribeTopics == nInitSubscribeTopics) {
                // When the application just come up,
                // if there is buffered message;
                // or the cadence is required to send session data.
                initSubscribeComplete();
            }
        } else {
            // On a mismatched id the current topic is subscribed again with a new id, so the count
            // does not move and the chain retries the same topic.
            GatewayLogger.log(Log.VERBOSE,"Unexpected SUBACK "+subAck.getMsgId()+"; expected = "+waitingForSubAckId);
            if (nSubscribeTopics < subscribeTopics.size() &&
                    nSubscribeTopics < nInitSubscribeTopics) {
                String nextTopic = subscribeTopics.get(nSubscribeTopics);
                subscribeTopic(nextTopic);
            }
        }
    }

    /**
     * Returns false only for a publish whose topic matches no route; PUBRELs, other message types
     * and stored QoS 2 publishes all return true. A QoS 2 publish is only stored on arrival and is
     * processed when its PUBREL comes, while QoS 0 and 1 publishes are processed at once.
     */
    public synchronized boolean handleMqcpMsg(MqttMessage msg)
    {
        MqttPublish publishMsg;
        if (msg instanceof MqttPubRel) {
            Integer msgId = ((MqttPubRel)msg).getMsgId();
            synchronized (qos2MessageTable) {
                publishMsg = qos2MessageTable.get(msgId);
                // A PUBREL for an id that is not in the table, for example one already released or
                // expired by the timer, is ignored but still counts as handled.
                if (publishMsg == null) return true;
                qos2MessageTable.remove(msgId);
                // msgId is an Integer, so Vector.remove(Object) removes that id rather than
                // treating it as an index; this also keeps the timer from dropping the entry
                // later.
                qos2MessageExpiringVector.remove(msgId);
            }
        }
        else if (msg instanceof MqttPublish) {
            publishMsg = (MqttPublish) msg;
            if (publishMsg.getQos() == 2) {
                Integer msgId = new Integer(publishMsg.getMsgId());

                synchronized (qos2MessageTable) {
                    if (qos2MessageTable.get(msgId) != null)
                        qos2MessageTable.remove(msgId);
                    // msgId is boxed here for the same reason, so the id's element is removed, not
                    // the element at that position.
                    if (qos2MessageExpiringVector.indexOf(msgId) >= 0)
                        qos2MessageExpiringVector.remove(msgId);
                    // A redelivered publish with the same id replaces the stored copy and loses
                    // its expiry mark, so it gets a full lifetime again.
                    qos2MessageTable.put(msgId, publishMsg);
                }
                return true;
            }
        }
        else {
            return true;
        }

        String topic = publishMsg.getTopicName();

        // Routes by substring, and the first test that matches wins; a topic containing "/cmd/"
        // goes to processCommand even if it also contains "/data/". Household topics are accepted
        // without action.
        if (topic.indexOf("/cmd/") >= 0)
            processCommand(publishMsg);
        else if (topic.indexOf("/data/") >= 0)
            processDataXfer(publishMsg);
        else if (topic.indexOf("/lwt/") >= 0)
            processLWT(publishMsg);
        else if (topic.startsWith("/pi/gw/v1/provision"))
            processAuthorizationResponse(publishMsg);
        else if (topic.startsWith("/gw/v1/household/"))
            // household messages are accepted but not processed
            ;
        else if (topic.startsWith("/pi/gw/v1/cert/renew"))
            processCertRenewRsp(publishMsg);
        else
            return false;

        return true;
    }

    /**
     * Replies only when the topic exactly equals this client's command topic and the payload
     * parsed (isFound). Commands 1 to 5 get an ack and any other value a nack, both published on
     * the GwMqcpCmdReq topic; a topic mismatch gets no reply.
     */
    private void processCommand(MqttPublish msg) {
        MqcpGwCmdExe mqcpCmd = new MqcpGwCmdExe(clientId, msg.getPayload(), DEFAULT_QOS);
        MqcpMessage mqcpRequest = new GwMqcpCmdReq(clientId, (byte) 1, DEFAULT_QOS);

        if (msg.getTopicName().equals(mqcpCmd.getTopic()) && mqcpCmd.isFound()){
            int cmd = mqcpCmd.getCmd();
            switch (cmd) {
                case 1:
                    sendMqcpAckNackMessage(mqcpRequest.getTopic(), mqcpRequest.getQos(), true);
                    break;
                case 2:
                    sendMqcpAckNackMessage(mqcpRequest.getTopic(), mqcpRequest.getQos(), true);
                    break;
                case 3:
                    sendMqcpAckNackMessage(mqcpRequest.getTopic(), mqcpRequest.getQos(), true);
                    break;
                case 4:
                    sendMqcpAckNackMessage(mqcpRequest.getTopic(), mqcpRequest.getQos(), true);
                    break;
                case 5:
                    sendMqcpAckNackMessage(mqcpRequest.getTopic(), mqcpRequest.getQos(), true);
                    break;
                default:
                    sendMqcpAckNackMessage(mqcpRequest.getTopic(), mqcpRequest.getQos(), false);
                    break;
            }
        }
    }

    /**
     * The first ack object only supplies the expected topic for this client id; on an exact match
     * the payload is parsed, a positive ack clears the report backup, and the certificate check
     * runs whether or not the ack was positive.
     */
    private void processDataXfer(MqttPublish msg) {
        MqcpGwDataXferAck mqcpAck = new MqcpGwDataXferAck(clientId, true, DEFAULT_QOS);

        if (msg.getTopicName().equals(mqcpAck.getTopic())) {
            mqcpAck = new MqcpGwDataXferAck(msg.getPayload(), DEFAULT_QOS);
            handleDataXferResp(mqcpAck);
            checkCertRenew();
        }
    }

    /**
     * Takes the last path segment as the wearable id, so a topic ending in "/abc" gives "abc".
     * This local clientId hides the gateway's field. Only a flag of 0 is reported and broadcast as
     * a Bluetooth disconnect.
     */
    private void processLWT(MqttPublish msg) {
        String topic = msg.getTopicName();
        String[] slashes = topic.split("/");
        String clientId = slashes[slashes.length - 1];

        WearMqcpLwt lwt = new WearMqcpLwt(clientId, msg.getPayload(), DEFAULT_QOS);
        if (lwt.getFlag() == 0) {
            GatewayLogger.reportConnection(clientId, (byte)3, (byte)34);
            Intent intent = new Intent("com.torvetia.mqttsn.snconnection");
            intent.putExtra("com.torvetia.mqttsn.snclientid", clientId);
            intent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.BTDISCONNECT.name());
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Checks the client certificates in two passes. The first pass checks that each is valid now;
     * an expired one or any other failure, including a null list, logs and stops, so no renewal is
     * requested. The second pass checks validity at now plus the renew window; with a 30-day
     * window, delta is 30 × 86,400,000 = 2,592,000,000 ms. A certificate that would be expired by
     * then triggers one renewal request. An empty list passes both loops and requests nothing.
     */
    private void checkCertRenew(){

        List<X509Certificate> clientCerts = brokerInterface.getClientCertList();
        try{
            for (X509Certificate clientCert : clientCerts) {
                clientCert.checkValidity();
            }
        }catch(CertificateExpiredException e){
            GatewayLogger.log(Log.DEBUG, "MMH checkCertRenew ."+e.toString());
            return;

        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, "MMH checkCertRenew ."+e.toString());
            return;
        }
        Date currentDate = Calendar.getInstance().getTime();
        // The 24L literal makes the whole product long arithmetic, so large windows do not
        // overflow int.
        Long delta = GWParameters.getRenewWindow()*24L*60L*60L*1000L;
        Date futureDate = new Date(currentDate.getTime() + delta);
        try{
            for (X509Certificate clientCert : clientCerts) {
                clientCert.checkValidity(futureDate);
            }
        }catch(CertificateExpiredException e){
            GatewayLogger.log(Log.INFO, "Cert expires in "+ GWParameters.getRenewWindow() +" days, start renew...");
            sendMqcpCertRenew();
        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, "MMH checkValidity."+e.toString());
        }
    }

    /**
     * Only this client's renew-response topic is parsed; the first response object just supplies
     * the expected topic, and any other topic is logged and dropped.
     */
    private void processCertRenewRsp(MqttPublish pubMsg) {
        GwMqcpRenewRsp mqcpRsp = new GwMqcpRenewRsp(
                clientId, false, DEFAULT_QOS);

        if (pubMsg.getTopicName().equals(mqcpRsp.getTopic())) {
            GatewayLogger.log(Log.VERBOSE, "MMH processCertRenewRsp  Topic - "+pubMsg.getTopicName());
            mqcpRsp = new GwMqcpRenewRsp(pubMsg.getPayload(), DEFAULT_QOS);
            handleCertRenewRsp(mqcpRsp);
        } else
            GatewayLogger.log(Log.WARN, "MMH processCertRenewRsp  Topic not match- "+pubMsg.getTopicName()+"::"+mqcpRsp.getTopic());
    }

    /**
     * The invalid-user flag is passed to the broker interface first, so scheduleMqcpDataMessage
     * sees it. For a valid user with both certificates present, the chain is the client
     * certificate, a newline, then the intermediate; with 1000 and 800 bytes the array is 1801
     * bytes long, with the newline at index 1000 and the intermediate from index 1001. A negative
     * renew window keeps the stored one. The chain and window are stored before connectionRenew is
     * called, and the updated configuration is then broadcast.
     */
    private void handleCertRenewRsp(GwMqcpRenewRsp mqcpRsp) {
        if (brokerInterface == null)
            return;
        brokerInterface.setInvalidUser(mqcpRsp.getInvalidUser());
        if (!mqcpRsp.getInvalidUser()) {
            byte[] clientCertBytes = mqcpRsp.getClientCert();
            byte[] intermediateCertBytes = mqcpRsp.getIntermediateCert();
            if(clientCertBytes != null && intermediateCertBytes != null) {
                byte[] chain = new byte[clientCertBytes.length + intermediateCertBytes.length + 1];
                int index = 0;
                System.arraycopy(clientCertBytes, 0, chain, index, clientCertBytes.length);
                index += clientCertBytes.length;
                byte new_line = '\n';
                chain[index++] = new_line;
                System.arraycopy(intermediateCertBytes, 0, chain, index, intermediateCertBytes.length);
                GWParameters.setClientCert(chain);
                int renewWindow = mqcpRsp.getRenewWindow();
                if (renewWindow >= 0)
                    GWParameters.setRenewWindow(mqcpRsp.getRenewWindow());
                brokerInterface.connectionRenew();
                JSONObject configObject = new JSONObject();
                GWParameters.readGatewayConfigParams(configObject);
                Intent intent = new Intent("com.torvetia.mqttsn.config");
                intent.putExtra("com.torvetia.mqttsn.config", configObject.toString());
                appContext.sendBroadcast(intent);
            }else{
                GatewayLogger.log(Log.WARN, "MMH handleCertRenewRsp invalid cert " + clientCertBytes +" "+ intermediateCertBytes);
            }
        }
    }

    /**
     * Only a positive ack clears the backup; a negative one leaves it in place.
     */
    private void handleDataXferResp(MqcpGwDataXferAck mqcpAck) {
        if (mqcpAck.getAck()) {
            // clean up backup file
            GatewayLogger.cleanUpBackup();
        }
    }

    /**
     * Each ack or nack gets a fresh message id and a payload built by MqcpMessage.ackNackPayload.
     */
    private void sendMqcpAckNackMessage(String topic, int qos, boolean ack) {
        MqttPublish pubMsg = new MqttPublish();
        pubMsg.setMsgId(MqttMessageId.getMsgId());
        pubMsg.setQos(qos);
        pubMsg.setTopicName(topic);
        pubMsg.setPayload(MqcpMessage.ackNackPayload(ack));
        sendMqttMessage(pubMsg);
    }

    private void sendMqcpCmdReqest() {
        MqcpMessage cmdReq = new GwMqcpCmdReq(clientId,
                (byte)1, DEFAULT_QOS);
        MqttPublish pubMsg = new MqttPublish();
        pubMsg.setMsgId(MqttMessageId.getMsgId());
        pubMsg.setQos(2);
        pubMsg.setTopicName(String.format("/gw/v1/cmd/%s", clientId));
        pubMsg.setPayload(cmdReq.toBytes());
        sendMqttMessage(pubMsg);
    }

    /**
     * Decides whether a report goes out now. Nothing happens without a log path or inside the
     * cadence: with lastReport at 10,000 and now at 12,000 the gap of 2000 is below 3600, so it
     * returns. An invalid user gets a certificate check instead of a report. When connected the
     * report is sent at once; otherwise the due flag is set and a connection is requested, and
     * initSubscribeComplete sends the report after the new subscriptions finish.
     */
    public void scheduleMqcpDataMessage()
    {
        if (GatewayLogger.getLogFilePath() == null)
            return;

        if (lastReport > 0) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastReport) < reportCadence) return;
        }
        if(brokerInterface.getInvalidUser()){
            GatewayLogger.log(Log.INFO, "MMH scheduleMqcpDataMessage - invalid user .");
            checkCertRenew();
            return;
        }
        if (gatewayMsgHandler.isConnected())
        {
            sendMqcpDataMessage();
            return;
        }

        // initiate the connection
        mqcpDataMessageIsDue = true;
        connectBroker();
    }

    /**
     * lastReport is set before any file work, so a failed attempt also waits out the cadence. The
     * current report is copied first, then the backup file is appended to the send file, and the
     * whole send file is published in one data-transfer message.
     */
    public synchronized void sendMqcpDataMessage() {

        lastReport = System.currentTimeMillis();
        try {
            GatewayLogger.copyRptFile();
        } catch (MqttsException e) {
            GatewayLogger.log(Log.WARN, "MMH sendMqcpDataMessage 1:"+e.toString());
            e.printStackTrace();
            return;
        }

        File bkFile = new File(GatewayLogger.getLogFilePath(), "gateway_event.log.bk");
        File sndFile = new File(GatewayLogger.getLogFilePath(), "gateway_event.log.send");
        if (bkFile.exists() && bkFile.length() > 0) {
            InputStream in = null;
            OutputStream out = null;
            boolean appended = false;
            try {
                in = new FileInputStream(bkFile);
                byte[] buf = new byte[1024];
                int len, lenToSkip;

                // skip the header when appending to an existing send file
                if (sndFile.exists()) {
                    // When a send file already exists, up to 30 header bytes of the backup are
                    // read and discarded, so the combined file keeps a single header.
                    lenToSkip = 30;
                    in.read(buf, 0, lenToSkip);
                }

                // The send file is opened in append mode, so data from earlier attempts that were
                // never acknowledged stays ahead of the new data.
                out = new FileOutputStream(sndFile, true);

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                appended = true;
            } catch (FileNotFoundException e) {
                GatewayLogger.log(Log.WARN, "MMH sendMqcpDataMessage 2:"+e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                GatewayLogger.log(Log.WARN, "MMH sendMqcpDataMessage 3:"+e.toString());
                e.printStackTrace();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    GatewayLogger.log(Log.WARN, "MMH sendMqcpDataMessage 4:"+e.toString());
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    GatewayLogger.log(Log.WARN, "MMH sendMqcpDataMessage 5:"+e.toString());
                    e.printStackTrace();
                }
            }
            // The backup is deleted only after a complete copy, so a failed copy keeps its data
            // for the next attempt.
            if (appended) bkFile.delete();
        }

        if (!sndFile.exists()) return;

        long fLen = sndFile.length();

        // A length above Integer.MAX_VALUE cannot fit in a byte array: for 3,000,000,000 bytes the
        // int cast differs from the long, so the file is deleted and no report is sent.
        if (fLen != (int) fLen) {
            sndFile.delete();
            return;
        }

        byte[] data = new byte[(int) fLen];
        try (FileInputStream inStream = new FileInputStream(sndFile)) {
            // A single read must return the whole file; a short read aborts the report and leaves
            // the send file for the next attempt.
            int len = inStream.read(data);
            if (len != (int) fLen) return;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            GatewayLogger.log(Log.WARN, "MMH sendMqcpDataMessage 6:"+e.toString());
            e.printStackTrace();
            return;
        }

        // The sender id comes from GWParameters, not from the clientId field; QoS and topic are
        // taken from the built message.
        GwMqcpDataXfer msg = new GwMqcpDataXfer(GWParameters.getGwId(), (byte)0, DEFAULT_QOS);
        msg.setXferData(data);

        MqttPublish pubMsg = new MqttPublish();
        pubMsg.setMsgId(MqttMessageId.getMsgId());
        pubMsg.setQos(msg.getQos());
        pubMsg.setTopicName(msg.getTopic());
        pubMsg.setPayload(msg.toBytes());

        GatewayLogger.log(Log.VERBOSE,"MMH Report - "+pubMsg.getTopicName()+" ;len =  "+pubMsg.getPayload().length);
        sendMqttMessage(pubMsg);
        // Cleared even when sendMqttMessage only buffered the publish; the buffered copy goes out
        // with the next flush.
        mqcpDataMessageIsDue = false;
        Intent intent = new Intent("com.torvetia.mqttsn.mqttheartbeat");
        intent.putExtra("com.torvetia.mqttsn.mqttheartbeat", pubMsg.getTopicName());
        appContext.sendBroadcast(intent);
    }

    /**
     * Publishes one renewal request for the gateway id; the response arrives on the renew topic
     * and is handled by processCertRenewRsp.
     */
    public synchronized void sendMqcpCertRenew() {
        MqcpMessage msg = new GwMqcpRenewReq(GWParameters.getGwId(),(byte)0, DEFAULT_QOS);

        MqttPublish pubMsg = new MqttPublish();
        pubMsg.setMsgId(MqttMessageId.getMsgId());
        pubMsg.setQos(msg.getQos());
        pubMsg.setTopicName(msg.getTopic());
        pubMsg.setPayload(msg.toBytes());
        GatewayLogger.log(Log.VERBOSE,"MMH renew - "+pubMsg.getTopicName()+" ;len =  "+pubMsg.getPayload().length);
        sendMqttMessage(pubMsg);
    }

    /**
     * Builds a provisioning request for one device on the gateway's provision topic and sends it
     * on a new thread, so the caller returns without waiting for the send.
     */
    public void sendGwProvisionMessage(String deviceId, int deviceType, byte deviceFlags){
        MqttPublish pubMsg = new MqttPublish();
        pubMsg.setMsgId(MqttMessageId.getMsgId());
        pubMsg.setQos(DEFAULT_QOS);
        final String gwClientId = GWParameters.getGwId();
        pubMsg.setTopicName(String.format("/gw/v1/provision/%s", gwClientId));
        PiMessage piMsg =
            new GwProvision(0, deviceId, gwClientId, deviceType, deviceFlags, DEFAULT_QOS);
        GatewayLogger.log(Log.VERBOSE, "sendGwProvisionMessage");
        pubMsg.setPayload(piMsg.getPayload());
        createMsgSendThread(pubMsg);
        return;
    }

    /**
     * Publishes a non-retained household acknowledgement on a topic built from the household id
     * and the device id, sent on its own thread.
     */
    public void sendGwHouseholdAck(String deviceId, int deviceType, String result, String address, int port, long deltaTime) {
        final String gwClientId = GWParameters.getGwId();
        final String householdId = GWParameters.gethouseholdId();

        PiMessage piMsg =
                new GwHousehold(0, deviceId, gwClientId, deviceType, port, result, address, householdId, deltaTime);

        MqttPublish pubMsg = new MqttPublish();
        pubMsg.setMsgId(MqttMessageId.getMsgId());

        pubMsg.setQos(DEFAULT_QOS);
        pubMsg.setRetain(false);

        pubMsg.setTopicName(String.format("/gw/v1/household/%s/device/%s", householdId, deviceId));
        pubMsg.setPayload(piMsg.getPayload());
        GatewayLogger.log(Log.VERBOSE, "sendGwHouseholdAck");
        createMsgSendThread(pubMsg);
        return;
    }


    private void processRetainedHouseholdResponse(MqttPublish pubMsg) {
        PiMessage piReply;
        try {
            byte[] payload = pubMsg.getPayload();
            piReply = new PiGwProvision(payload);
        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, e.toString());
            return;
        }
        GatewayLogger.log(Log.VERBOSE,"processProvisioningAckMsg");
        Intent intent = new Intent("NODE_AUTHORIZED_BY_PI");
        intent.putExtra("EXTRA_DEVICE", piReply.getDeviceId());
        intent.putExtra("EXTRA_DATA", piReply.getDeviceAddress());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * An unparsable payload is logged and dropped. An authorized device is broadcast with its id
     * and address, a denied one with its id only; both go through LocalBroadcastManager, unlike
     * the other broadcasts here, which use the context directly.
     */
    private void processAuthorizationResponse(MqttPublish pubMsg) {
        PiGwProvision piAuthorization;
        byte[] payload = pubMsg.getPayload();
        try {
            piAuthorization = new PiGwProvision(payload);
        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, e.toString());
            return;
        }
        if(piAuthorization.isAuthorized()) {
            GatewayLogger.log(Log.DEBUG, "MMH authorized: " + piAuthorization.getDeviceId());
            Intent intent = new Intent("NODE_AUTHORIZED_BY_PI");
            intent.putExtra("EXTRA_DEVICE", piAuthorization.getDeviceId());
            intent.putExtra("EXTRA_DATA", piAuthorization.getDeviceAddress());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }else {
            GatewayLogger.log(Log.DEBUG, "MMH denied: "+piAuthorization.getDeviceId());
            Intent intent = new Intent("NODE_DENIED_BY_PI");
            intent.putExtra("EXTRA_DEVICE", piAuthorization.getDeviceId());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * The lock covers only starting the thread; the thread then waits for the lock in
     * sendMqttMessage, so sends from separate threads have no fixed order.
     */
    private synchronized void createMsgSendThread(MqttPublish mqttPublish) {
        new Thread() {
            @Override
            public void run() {
                sendMqttMessage(mqttPublish);
            }
        }.start();
    }

    /**
     * Called from handleSubAck once the last subscription of a pass is acknowledged; buffered
     * messages go first, then any report that came due while disconnected.
     */
    public void initSubscribeComplete() {
        sendBufferedMqttMessage();
        if(mqcpDataMessageIsDue){
            sendMqcpDataMessage();
        }
    }

    /**
     * Timestamps are in seconds. An entry is dropped when it is older than MQTTMsgExpiration or
     * stamped in the future, as after the clock is set back: queued at 1000, it is kept at 1300
     * and dropped at 1301.
     */
    private void validateBufferedMqttMessage(){
        Long currentTime = System.currentTimeMillis()/1000;
        Iterator itr = mqttMessagesToSend.iterator();
        while(itr.hasNext()){
            MQTTMsg mtmsg = (MQTTMsg) itr.next();
            if(currentTime < mtmsg.timeStamp || currentTime - mtmsg.timeStamp > MQTTMsgExpiration){
                GatewayLogger.log(Log.VERBOSE, "MMH current " +currentTime+ "remove " + mtmsg.timeStamp+ " " +mtmsg.message.toString());
                itr.remove();
            }
        }
    }
    /**
     * Drops stale entries, sends the rest in queue order, then empties the buffer.
     */
    public synchronized void sendBufferedMqttMessage(){
        validateBufferedMqttMessage();
        for(MQTTMsg mqttMsg: mqttMessagesToSend) {
            sendMqttMessage(mqttMsg.message);
        }
        mqttMessagesToSend.clear();
    }

    /**
     * Stale entries are pruned before each add, so the buffer does not keep expired messages while
     * the gateway stays disconnected.
     */
    private void bufferMqttMessage(MqttMessage mqttMessage){
        validateBufferedMqttMessage();
        mqttMessagesToSend.add(new MQTTMsg((System.currentTimeMillis()/1000), mqttMessage));
    }

    /**
     * Without network access no attempt is requested. Otherwise a control message addressed to the
     * broker interface's address is put on the dispatcher's queue.
     */
    private void connectBroker() {
        if (!Utils.isNetworkConnected(appContext))return;
        // ask the dispatcher for a broker connection attempt
        ControlMessage connAttempt = new ControlMessage();
        connAttempt.setMsgType(11);
        Message msg = new Message(brokerInterface.getAddress());
        msg.setType(3);
        msg.setControlMessage(connAttempt);
        gwDispatcher.putMessage(msg);
    }
    /**
     * While disconnected, the message is buffered and a connection is requested, and true is
     * returned although nothing was sent. When connected, a publish is refused with false until
     * initialize has created the table, and QoS 1 and 2 publishes are recorded by id so they go
     * through the same timer expiry. A send failure returns false and the message is not buffered.
     */
    private synchronized boolean sendMqttMessage(MqttMessage m){
        if(!gatewayMsgHandler.isConnected()){
            bufferMqttMessage(m);
            connectBroker();
            return true;
        }else{
            if(m instanceof MqttPublish) {
                if (qos2MessageTable == null) {
                    GatewayLogger.log(Log.INFO, "MMH [" + GWParameters.getGatewayAddress().getId() + "]/["
                            + brokerInterface.getClientId() + "] - Attempt to send MQTT message before initiialized.");
                    return false;
                }
                MqttPublish publishMsg = (MqttPublish) m;
                int qos = publishMsg.getQos();
                if (qos == 2 || qos == 1) {
                    qos2MessageTable.put(publishMsg.getMsgId(), publishMsg);
                }
            }
            try {
                brokerInterface.sendMsg(m);
                return true;
            } catch (MqttsException e) {
                e.printStackTrace();
                GatewayLogger.log(Log.WARN, "MMH Failed sending Mqtt MQCP message to the broker."+e.toString());
                return false;
            }

        }
    }

    /**
     * Expires table entries in two phases under the table's lock: ids marked on the previous run
     * are removed, then every remaining id is marked for the next run. An entry therefore lasts at
     * least one timer period and less than two. The fields are read on each run, so collections
     * replaced by initialize are picked up.
     */
    public class MqcpTimerTask extends TimerTask {
        public void run() {
            synchronized(qos2MessageTable) {

                // drop entries that were already marked as expiring on the previous run
                if (!qos2MessageExpiringVector.isEmpty()) {
                    Iterator itr = qos2MessageExpiringVector.iterator();
                    while (itr.hasNext()) {
                        qos2MessageTable.remove((Integer) itr.next());
                    }
                    qos2MessageExpiringVector.clear();
                }

                // mark the remaining entries for removal on the next run
                if (!qos2MessageTable.isEmpty()) {
                    Iterator itr = qos2MessageTable.keySet().iterator();
                    while (itr.hasNext()) {
                        qos2MessageExpiringVector.add((Integer) itr.next());
                    }
                }
            }
        }
    }
}
