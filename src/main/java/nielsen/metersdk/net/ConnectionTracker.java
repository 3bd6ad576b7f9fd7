package nielsen.metersdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;

import nielsen.metersdk.fdl.FDL;

/**
 * Holds the commands that could not be sent while the device had no network (the last message of
 * each command, and the last command-queue request) and hands them to their handlers when a
 * network comes up.
 */
public class ConnectionTracker {
    private static final String TAG = "NMS:ConnectionTracker";
    private static final ConnectionTracker instance = new ConnectionTracker();

    private final Map<String, Message> cmdMessages = new LinkedHashMap<>();
    private Message cmdReqMessage;
    private ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            deliver();
        }
    };

    public static ConnectionTracker getInstance() {
        return instance;
    }

    public synchronized void start(Context context, String packageName) {
        FDL.d(TAG, "start " + packageName);
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }

    public synchronized void stop(Context context) {
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
        }
    }

    /**
     * Keeps msg until a network comes up, in place of an earlier message of the same command.
     */
    public synchronized void setCmdMessage(Message msg, String command) {
        FDL.d(TAG, "setCmdMessage " + command);
        Message earlier = cmdMessages.put(command, msg);
        if (earlier != null) {
            earlier.recycle();
        }
    }

    public synchronized void setCmdReqMessage(Message msg) {
        if (cmdReqMessage != null) {
            cmdReqMessage.recycle();
        }
        cmdReqMessage = msg;
    }

    private synchronized void deliver() {
        for (Message msg : cmdMessages.values()) {
            msg.sendToTarget();
        }
        cmdMessages.clear();
        if (cmdReqMessage != null) {
            cmdReqMessage.sendToTarget();
            cmdReqMessage = null;
        }
    }
}
