/*
 * Routes gateway messages for BLE clients to one MsgHandler per BluetoothDevice, and creates a
 * handler the first time a device is seen. Producers call putMessage. A single reading thread,
 * started by initialize, loops in run and sends each queued message down the MQTT-SN, MQTT or
 * control path according to its type. A control message with no device is broadcast to every
 * handler, and a shutdown broadcast can stop the loop and notify the listener. Each handler
 * registers this dispatcher as its listener, so the handler's command and status events pass
 * through here to the listener set with registerListener.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * BLEDispatcher is a class of the MQTT-SN Gateway that queues incoming messages
 * and sends them to the MsgHandler (MsgHandler) of the corresponding BLE device.<br>
 *
 */

public class BLEDispatcher implements Runnable, OnHandlerEventListener {

    /**
     * Receives events forwarded from handlers and the shutdown command. The forwarding methods at
     * the end call it directly, so it must be set before any handler raises an event.
     */
    private OnHandlerEventListener listener;
    /**
     * Volatile because stopDispatch writes it from other threads while the reading thread reads it
     * at the top of each loop pass.
     */
    private volatile boolean running;
    private Context appContext;
    private MsgQueue dataQueue;
    /**
     * Holds one handler per device. The dispatch methods fill it when a device first appears, and
     * getHandler reads it by scanning the keys with equals.
     */
    private Hashtable<BluetoothDevice, MsgHandler> handlerTable;
    private Thread readingThread;

    /**
     * Shared instance handed out by getInstance. The public constructor still allows separate
     * instances to be created.
     */
    private static BLEDispatcher instance;

    public void registerListener(OnHandlerEventListener callback) {
        listener = callback;
    }

    public BLEDispatcher() {

    }

    /**
     * initialize the BLEDispatcher.
     *
     */
    public void initialize(Context context) {

        appContext = context;

        // Each call replaces the queue and the handler table, so messages still queued and
        // handlers from an earlier initialize are dropped. Until this first runs, putMessage
        // ignores incoming messages.
        dataQueue = new MsgQueue();
        handlerTable = new Hashtable<BluetoothDevice, MsgHandler>();

        // An older reading thread is interrupted so that its pending get throws
        // InterruptedException. Its dispatch then returns false and its run loop ends.
        if ((readingThread != null) && readingThread.isAlive()) {
            readingThread.interrupt();
        }

        readingThread = new Thread(this, "GWDispatcher BLE");
        // Set before start so the new thread's loop condition holds on its first check.
        running = true;
        readingThread.start();
    }

    public static synchronized BLEDispatcher getInstance() {
        if (instance == null) {
            instance = new BLEDispatcher();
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
            // If the wait is interrupted, returning false makes run leave its loop even while
            // running is still true.
            msg = (Message) dataQueue.get();
        } catch (InterruptedException ie) {
            GatewayLogger.log(4, "BLEDispatcher - interrupted.");
            return false;
        }
        // 1 = Mqtt-SN, 2 = Mqtt, 3 = Control
        switch (msg.getType()) {
            case 1:
                dispatchMqtts(msg);
                break;
            case 2:
                dispatchMqtt(msg);
                break;
            case 3:
                dispatchControl(msg);
                break;
            // Unknown types are logged and skipped, and the loop goes on to the next message.
            default:
                GatewayLogger.log(4, "GWDispatcher - Message of unknown type \"" + msg.getType() + "\" received.");
        }
        return true;
    }

    /**
     * Dispatch an Mqtt-SN message to the appropriate handler.
     */
    private void dispatchMqtts(Message msg) {

        BluetoothDevice m_device = msg.getDevice();
        MqttsMessage m_mqtts = msg.getMqttsMessage();
        MsgHandler m_msgHandler;

        if (m_mqtts == null) {
            GatewayLogger.log(4, "GWDispatcher - The received Mqtts message is null. The message cannot be processed.");
            return;
        }

        // A device seen for the first time gets a new BLEClientMsgHandler, stored before
        // initialize so that later messages for the same device reuse it. Registering this
        // dispatcher as its listener routes the handler's events up through onCommandEvent and
        // onStatusEvent.
        m_msgHandler = getHandler(m_device);
        if (m_msgHandler == null) {
            m_msgHandler = new BLEClientMsgHandler(m_device);
            putHandler(m_device, m_msgHandler);
            m_msgHandler.initialize(appContext);
            ((BLEClientMsgHandler) m_msgHandler).registerListener(this);
        }

        // When the message carries a client interface, it is pushed to the handler on every
        // message, so the most recent one replaces any earlier value.
        if ((m_msgHandler instanceof BLEClientMsgHandler) && (msg.getClientInterface() != null)) {
            ((BLEClientMsgHandler) m_msgHandler).setClientInterface(msg.getClientInterface());
        }

        m_msgHandler.handleMqttsMessage(m_mqtts);
    }

    /**
     * Dispatch an Mqtt message to the appropriate handler.
     */
    private void dispatchMqtt(Message msg) {

        BluetoothDevice m_device = msg.getDevice();
        MqttMessage m_mqtt = msg.getMqttMessage();
        MsgHandler m_msgHandler;

        if (m_mqtt == null) {
            GatewayLogger.log(4, "GWDispatcher - The received Mqtt message is null. The message cannot be processed.");
            return;
        }

        // Uses the same lazy handler creation as the MQTT-SN path, but without the
        // client-interface update.
        m_msgHandler = getHandler(m_device);
        if (m_msgHandler == null) {
            m_msgHandler = new BLEClientMsgHandler(m_device);
            putHandler(m_device, m_msgHandler);
            m_msgHandler.initialize(appContext);
            ((BLEClientMsgHandler) m_msgHandler).registerListener(this);
        }
        m_msgHandler.handleMqttMessage(m_mqtt);
    }

    /**
     * Dispatch a Control message to the appropriate handler.
     */
    private void dispatchControl(Message msg) {
        BluetoothDevice m_device = msg.getDevice();
        ControlMessage m_control = msg.getControlMessage();
        MsgHandler m_msgHandler;

        if (m_control == null) {
            GatewayLogger.log(4, "GWDispatcher - The received Control message is null. The message cannot be processed.");
            return;
        }

        // A control message with no device is a broadcast. One with a device goes only to that
        // device's handler, which is created first if needed.
        if (m_device == null) {
            deliverMessageToAll(m_control);
        } else {
            m_msgHandler = getHandler(m_device);
            if (m_msgHandler == null) {
                m_msgHandler = new BLEClientMsgHandler(m_device);
                putHandler(m_device, m_msgHandler);
                m_msgHandler.initialize(appContext);
                ((BLEClientMsgHandler) m_msgHandler).registerListener(this);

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
            GatewayLogger.log(2, "BLEDispatcher: Mqtts Gateway shutting down");
        }

        // loopcnt counts down from the table size so the last handler enumerated can be singled
        // out. With three handlers it is 3, 2 and then 1 when the third is reached, so only the
        // third sees type 8. Every handler receives the same ControlMessage object.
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

        // The loop rewrites type 7 to 8 when it reaches the last handler, so this branch runs only
        // when the table was empty. Clearing running here makes run exit after this message.
        if (control.getMsgType() == 7) {
            GatewayLogger.log(2, "BLEDispatcher: Mqtts Gateway stopping");
            stopDispatch();
            if (listener != null) {
                listener.onCommandEvent(ActivityEvent.SHUTDOWNSNCLIENT);
            }
        }
    }

    /**
     * Add a client message handler.
     */
    public void putHandler(BluetoothDevice dev, MsgHandler msgHandler) {
        // Replaces any handler already stored under an equal device key. Hashtable throws
        // NullPointerException for a null key or value.
        handlerTable.put(dev, msgHandler);

    }

    /**
     * Return the message handler for the client.
     */
    private MsgHandler getHandler(BluetoothDevice device) {
        // Scans every key and compares with equals rather than using a hashed lookup. It returns
        // null when no key matches, which includes a null device.
        MsgHandler handler = null;
        Set<BluetoothDevice> keys;
        Iterator<BluetoothDevice> iter;

        keys = handlerTable.keySet();
        iter = keys.iterator();
        while (iter.hasNext()) {
            BluetoothDevice dev = iter.next();
            if (dev.equals(device)) {
                handler = handlerTable.get(dev);
                break;
            }
        }
        return handler;
    }

    /**
     * Remove the message handler for the client.
     */
    public void removeHandler(BluetoothDevice device) {
        Set<BluetoothDevice> keys;
        Iterator<BluetoothDevice> iter;

        // Only the first matching key is removed. Removal goes through the iterator, so the key
        // set is not changed outside the iteration.
        keys = handlerTable.keySet();
        iter = keys.iterator();
        while (iter.hasNext()) {
            BluetoothDevice dev = iter.next();
            if (dev.equals(device)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Add a message for forwarding.
     */
    public void putMessage(Message msg) {
        // Before initialize the queue is null, and the message is dropped without any log entry.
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
        // Each pass handles one message. The loop ends when stopDispatch has cleared running or
        // when dispatch reports an interrupt.
        while (running) {
            if (!dispatch()) {
                break;
            }
        }
        GatewayLogger.log(2, "BLEdispatcher: BLE dispatcher stopped");
    }

    /**
     * Stop the dispatching of messages.
     */
    public void stopDispatch() {
        running = false;
    }

    @Override
    public void onCommandEvent(ActivityEvent event) {
        // Passes a handler's command event to the registered listener unchanged.
        listener.onCommandEvent(event);
    }

    @Override
    public void onStatusEvent(ConnectState state) {
        // Passes a handler's connection status to the registered listener unchanged.
        listener.onStatusEvent(state);
    }
}
