/*
 * Routes MQTT and control messages for TCP clients to one MsgHandler per client Address, and
 * creates a ClientMsgHandler when a ClientAddress is seen for the first time. putMessage feeds a
 * queue that the reading thread, started by initialize, drains in run by message type. Address
 * keys are matched with the Address equal method in both directions rather than by hashing, and a
 * match refreshes the stored key from the incoming address. A control message with no address is
 * broadcast to all handlers. A shutdown broadcast can stop the loop and notify the listener, which
 * also receives events forwarded from the handlers.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * GWDispatcher is a class of the MQTT-SN Gateway that queues incoming messages
 * and sends them to the MsgHandler (MsgHandler) of the corresponding client address.<br>
 *
 */

public class GWDispatcher implements Runnable, OnHandlerEventListener {

    private OnHandlerEventListener listener;
    /**
     * Volatile because stopDispatch may clear it from another thread while the reading thread
     * checks it on each pass.
     */
    private volatile boolean running;
    private Context appContext;
    private MsgQueue dataQueue;
    /**
     * Holds one handler per client address, looked up through getHandler's equal scan rather than
     * by key hash.
     */
    private Hashtable<Address, MsgHandler> handlerTable;
    private Thread readingThread;

    private static GWDispatcher instance;

    public void registerListener(OnHandlerEventListener callback) {
        listener = callback;
    }

    public GWDispatcher() {

    }

    /**
     * initialize the GWDispatcher.
     *
     */
    public void initialize(Context context) {

        appContext = context;

        // Replacing the queue and table on each call discards queued messages and known clients
        // from any earlier initialize.
        dataQueue = new MsgQueue();
        handlerTable = new Hashtable<Address, MsgHandler>();

        // Interrupting a still-running reader makes its queue wait throw, so its dispatch returns
        // false and that thread leaves run.
        if ((readingThread != null) && readingThread.isAlive()) {
            readingThread.interrupt();
        }

        readingThread = new Thread(this, "GWDispatcher TCP");
        running = true;
        readingThread.start();
    }

    public static synchronized GWDispatcher getInstance() {
        if (instance == null) {
            instance = new GWDispatcher();
        }
        return instance;
    }

    /**
     * Take the next queued message and dispatch it.
     * Returns false when interrupted while waiting.
     */
    private boolean dispatch() {

        Message msg;

        try {
            // An interrupt here ends the thread's loop through run, whatever the value of running.
            msg = (Message) dataQueue.get();
        } catch (InterruptedException ie) {
            GatewayLogger.log(4, "GWD interrupted.");
            return false;
        }

        // 2 = Mqtt, 3 = Control
        switch (msg.getType()) {
            case 2:
                dispatchMqtt(msg);
                break;
            case 3:
                dispatchControl(msg);
                break;
            default:
                GatewayLogger.log(4, "GWD Message of unknown type \"" + msg.getType() + "\" received.");
        }
        return true;
    }

    /**
     * Dispatch an Mqtt message to the appropriate handler.
     */
    private void dispatchMqtt(Message msg) {

        Address m_addr = msg.getAddress();
        MqttMessage m_mqtt = msg.getMqttMessage();
        MsgHandler m_msgHandler;

        if (m_mqtt == null) {
            GatewayLogger.log(4, "GWD The received Mqtt message is null. The message cannot be processed.");
            return;
        }

        // Only a ClientAddress can get a new handler. A message for any other address type, or a
        // null address, with no existing handler is dropped without a log entry.
        m_msgHandler = getHandler(m_addr);
        if (m_msgHandler == null) {
            if (m_addr != null && m_addr instanceof ClientAddress) {
                m_msgHandler = new ClientMsgHandler((ClientAddress) m_addr);
                putHandler((ClientAddress) m_addr, m_msgHandler);
                m_msgHandler.initialize(appContext);
                ((ClientMsgHandler) m_msgHandler).registerListener(this);
            } else {
                return;
            }
        }
        m_msgHandler.handleMqttMessage(m_mqtt);
    }

    /**
     * Dispatch a Control message to the appropriate handler.
     */
    private void dispatchControl(Message msg) {
        Address m_addr = msg.getAddress();
        ControlMessage m_control = msg.getControlMessage();
        MsgHandler m_msgHandler;

        if (m_control == null) {
            GatewayLogger.log(4, "GWD The received Control message is null. The message cannot be processed.");
            return;
        }

        // A null address marks a broadcast to every known handler. Otherwise the message goes to
        // one client, under the same creation rule as dispatchMqtt.
        if (m_addr == null) {
            deliverMessageToAll(m_control);
        } else {
            m_msgHandler = getHandler(m_addr);
            if (m_msgHandler == null) {
                if (m_addr instanceof ClientAddress) {
                    m_msgHandler = new ClientMsgHandler((ClientAddress) m_addr);
                    putHandler((ClientAddress) m_addr, m_msgHandler);
                    m_msgHandler.initialize(appContext);
                    ((ClientMsgHandler) m_msgHandler).registerListener(this);
                } else {
                    return;
                }
            }
            m_msgHandler.handleControlMessage(m_control);
        }
    }

    /**
     * Deliver the message to all handlers.
     */
    private void deliverMessageToAll(ControlMessage control) {

        int loopcnt;
        MsgHandler m_msgHandler;
        Enumeration<MsgHandler> e;

        // msg type 7 is shutdown; the last handler receives type 8 instead
        if (control.getMsgType() == 7) {
            GatewayLogger.log(2, "GWD Mqtts Gateway shutting down");
        }

        // Counting down from the table size singles out the final handler. With two handlers,
        // loopcnt is 2 for the first and 1 for the second, so only the second receives type 8.
        loopcnt = handlerTable.size();
        e = handlerTable.elements();

        while (e.hasMoreElements()) {
            if ((loopcnt == 1) && (control.getMsgType() == 7)) {
                control.setMsgType(8);
            }
            m_msgHandler = e.nextElement();
            m_msgHandler.handleControlMessage(control);
            loopcnt--;
        }

        // The loop turns type 7 into 8 whenever at least one handler exists, so this branch runs
        // only with an empty table. It then stops the loop and asks the listener to shut the
        // client down.
        if (control.getMsgType() == 7) {
            GatewayLogger.log(2, "GWD Mqtts Gateway stopping");
            stopDispatch();
            if (listener != null) {
                listener.onCommandEvent(ActivityEvent.SHUTDOWNSNCLIENT);
            }
        }
    }

    /**
     * Add a client message handler, unless one already exists for the address.
     */
    public void putHandler(Address addr, MsgHandler msgHandler) {

        // An existing handler for an equal address is kept and the new one is discarded without
        // notice.
        MsgHandler candidate = getHandler(addr);
        if (candidate == null) {
            handlerTable.put(addr, msgHandler);
        }
    }

    /**
     * Return the message handler for the client.
     */
    private MsgHandler getHandler(Address addr) {
        MsgHandler handler = null;
        Set<Address> keys;
        Iterator<Address> iter;

        keys = handlerTable.keySet();
        iter = keys.iterator();
        while (iter.hasNext()) {
            Address tableAddr = iter.next();
            // A match needs equal to hold both ways. setIPaddress is then called on the stored key
            // with the incoming address before its handler is read, so the stored key is changed
            // in place.
            if (tableAddr.equal(addr) && addr.equal(tableAddr)) {
                tableAddr.setIPaddress(addr);
                handler = handlerTable.get(tableAddr);
                break;
            }
        }
        return handler;
    }

    /**
     * Remove the message handler for the client.
     */
    public void removeHandler(Address addr) {
        Set<Address> keys;
        Iterator<Address> iter;

        keys = handlerTable.keySet();
        iter = keys.iterator();
        while (iter.hasNext()) {
            Address tableAddr = iter.next();
            // Unlike getHandler, removal checks equal only from the stored key's side, and it
            // stops after the first match.
            if (tableAddr.equal(addr)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Add a message for forwarding.
     */
    public void putMessage(Message msg) {
        // Messages arriving before initialize find no queue and are silently discarded.
        if (dataQueue != null) {

            // control messages go to the front of the queue
            if (msg.getType() == 3) {
                dataQueue.addFirst(msg);
            } else {
                dataQueue.addLast(msg);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Each pass dispatches one message. The loop stops once running is false or dispatch
        // reports an interrupt.
        while (running) {
            if (!dispatch()) {
                break;
            }
        }
        GatewayLogger.log(2, "GWD TCP dispatcher stopped");
    }

    /**
     * Stop the dispatching of messages.
     */
    public void stopDispatch() {
        // Only clears the flag. The loop notices it at its next check, after the current dispatch
        // returns.
        running = false;
    }

    @Override
    public void onCommandEvent(ActivityEvent event) {
        // Forwards a client handler's command event to the registered listener.
        listener.onCommandEvent(event);
    }

    @Override
    public void onStatusEvent(ConnectState state) {
        // Forwards a client handler's connection status to the registered listener.
        listener.onStatusEvent(state);
    }
}
