/*
 * Drives periodic timeouts for gateway addresses and Bluetooth devices on one shared
 * java.util.Timer, whose single background thread runs every task. Each register call wraps an
 * address or device plus a control type in a TimeoutTimerTask, records it in a Vector, and
 * schedules it at a fixed rate. Each firing posts a type-3 Message carrying a ControlMessage of
 * that type. Address tasks go to GWDispatcher and device tasks go to BLEDispatcher. The unregister
 * methods look tasks up in the Vector by key, then remove and cancel them. getInstance lazily
 * creates one shared instance.
 */
package org.eclipse.paho.mqttsn.gateway.timer;

import android.bluetooth.BluetoothDevice;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class TimerService {

    private static TimerService instance = null;

    private Timer timer;
    private GWDispatcher gwDispatcher;

    /**
     * Holds one entry per register call, duplicates included, so unregister can find tasks by key.
     */
    private Vector<TimeoutTimerTask> timeoutTasks;

    public TimerService(){
        this.timer = new Timer();
        // The gateway dispatcher is captured once here, while BLEDispatcher is looked up again on
        // every firing.
        this.gwDispatcher = GWDispatcher.getInstance();
        this.timeoutTasks = new Vector<>();
    }

    public static synchronized TimerService getInstance() {
        if (instance == null) {
            instance = new TimerService();
        }
        return instance;
    }

    /**
     * The first run comes after interval seconds, then one every interval seconds: interval 30
     * gives 30,000 ms for both delay and period. scheduleAtFixedRate throws
     * IllegalArgumentException for a period of zero or less.
     */
    public void register(Address address, int type, int interval) {
        long ms = interval * 1000;

        TimeoutTimerTask task = new TimeoutTimerTask(address, type);
        timeoutTasks.add(task);
        timer.scheduleAtFixedRate(task, ms, ms);
    }

    /**
     * Takes a separate first delay: delay 0 with interval 10 fires at once, then every 10 seconds.
     */
    public void register(Address address, int type, int delayInSecs, int intervalInSecs) {
        TimeoutTimerTask task = new TimeoutTimerTask(address, type);
        timeoutTasks.add(task);
        timer.scheduleAtFixedRate(task, delayInSecs * 1000, intervalInSecs * 1000);
    }

    public void register(BluetoothDevice device, int type, int interval) {
        long ms = interval * 1000;

        TimeoutTimerTask task = new TimeoutTimerTask(device, type);
        timeoutTasks.add(task);
        timer.scheduleAtFixedRate(task, ms, ms);
    }

    /**
     * Cancels only the earliest-registered task that matches both address and type. If the same
     * pair was registered twice, the second task keeps firing. Errors are logged at level 5, not
     * thrown.
     */
    public void unregister(Address address, int type) {
        try {
            int i = 0;
            while (i < timeoutTasks.size()) {
                TimeoutTimerTask task = timeoutTasks.get(i);
                // Device tasks hold no address, so they are skipped here.
                if (task.getAddress() != null) {
                    // Matching uses the stored address's equal method; for a ClientAddress that
                    // compares client ids only.
                    if ((task.getAddress().equal(address)) && (task.getType() == type)) {
                        timeoutTasks.remove(i);
                        // Cancelling stops future runs, but a run already in progress still
                        // finishes and may post one last message.
                        task.cancel();
                        break;
                    }
                }
                i++;
            }
        } catch (Exception e) {
            GatewayLogger.log(5, "unregister A " + e.toString());
        }
    }

    public void unregister(BluetoothDevice device, int type) {
        try {
            int i = 0;
            while (i < timeoutTasks.size()) {
                TimeoutTimerTask task = timeoutTasks.get(i);
                if (task.getDevice() != null) {
                    if ((task.getDevice().equals(device)) && (task.getType() == type)) {
                        timeoutTasks.remove(i);
                        task.cancel();
                        break;
                    }
                }
                i++;
            }
        } catch (Exception e) {
            GatewayLogger.log(5, "unregister B " + e.toString());
        }
    }

    /**
     * Cancels every task for the address, whatever its type. The loop walks from the end so that
     * remove(i) only shifts entries already visited. A forward walk would skip the entry after
     * each removal.
     */
    public void unregister(Address address) {
        try {
            int i = timeoutTasks.size() - 1;
            while (i >= 0) {
                TimeoutTimerTask task = timeoutTasks.get(i);
                if (task.getAddress() != null) {
                    if (task.getAddress().equal(address)) {
                        timeoutTasks.remove(i);
                        task.cancel();
                    }
                }
                i--;
            }
        } catch (Exception e) {
            GatewayLogger.log(5, "unregister C " + e.toString());
        }
    }

    /**
     * Like the address version, removes every task for the device, walking backwards for the same
     * reason.
     */
    public void unregister(BluetoothDevice device) {
        try {
            int i = timeoutTasks.size() - 1;
            while (i >= 0) {
                TimeoutTimerTask task = timeoutTasks.get(i);
                if (task.getDevice() != null) {
                    if (task.getDevice().equals(device)) {
                        timeoutTasks.remove(i);
                        task.cancel();
                        GatewayLogger.log(2, "Timer unregister: BLE");
                    }
                }
                i--;
            }
        } catch (Exception e) {
            GatewayLogger.log(5, "unregister D " + e.toString());
        }
    }

    /**
     * Inner, not static, so run can use the outer gwDispatcher. Each constructor sets the other
     * key to null, and whichever key is non-null picks both the Message constructor and the
     * dispatcher.
     */
    public class TimeoutTimerTask extends TimerTask {

        Address address;
        int type;
        BluetoothDevice device;

        public TimeoutTimerTask(Address address, int type) {
            this.address = address;
            this.device = null;
            this.type = type;
        }

        public TimeoutTimerTask(BluetoothDevice device, int type) {
            this.device = device;
            this.address = null;
            this.type = type;
        }

        @Override
        public void run() {
            // Builds a new message on every firing, so no two runs share a Message instance.
            ControlMessage cmsg = new ControlMessage();
            cmsg.setMsgType(type);
            Message msg;
            if (this.address != null) {
                msg = new Message(this.address);
            } else {
                msg = new Message(this.device);
            }
            msg.setType(3);
            msg.setControlMessage(cmsg);
            // Runs on the Timer thread, so the dispatcher receives the message from that thread. A
            // device's timer goes to the dispatcher of the Bluetooth devices.
            if (this.address != null) {
                gwDispatcher.putMessage(msg);
            } else {
                BLEDispatcher.getInstance().putMessage(msg);
            }
        }

        public Address getAddress() {
            return address;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public int getType() {
            return type;
        }
    }
}
