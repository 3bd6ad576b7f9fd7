/*
 * Keeps ACK write packets in preferences so they can be retried later. The "ack_queue" list holds
 * string keys, and each key is also a preference holding that packet's JSON text. add allocates a
 * key and stores the packet, remove drops a key and its packet, and getQueue rebuilds a
 * key-to-JSONObject map. All three hold the same lock around each read-modify-write of the list,
 * and callers share the static instance.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;

import com.torvetia.meter.MeterSdkWrapperConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

import org.json.JSONObject;

public class AckQueue {
    private final String TAG = "NMS:" + AckQueue.class.getSimpleName();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();

    private static final AckQueue instance = new AckQueue();

    public static AckQueue getInstance() {
        return instance;
    }

    private final String ADD_ACK = "add - Adding ACK for retrying later";
    private final String REMOVE_ACK = "remove - Removing ACK that was retried";

    private final Object lock = new Object();

    /**
     * Any exception, such as a JSON failure, is logged and swallowed, so the caller is not told
     * the packet was not queued.
     */
    public void add(Context ctx, JSONObject writePacket) {
        try {
            FDL.d(TAG, ADD_ACK);
            synchronized (lock) {
                List<String> ackQueue = params.getParamValues(ctx, "ack_queue");
                // The key starts at the list size at the moment of adding and is raised until it
                // is not already in the list. For example, with 3 entries "0" to "2" the new key
                // is "3".
                int next = ackQueue.size();
                while (ackQueue.contains(Integer.toString(next))) {
                    next++;
                }
                String newIndex = Integer.toString(next);
                ackQueue.add(newIndex);
                params.setParamValues(ctx, "ack_queue", ackQueue);
                // The list is saved before the packet text; the packet is stored pretty-printed
                // with an indent of 3.
                params.putStringPref(ctx, newIndex, writePacket.toString(3));
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    /**
     * Only the first key that matches l exactly is removed, and an unknown key changes nothing;
     * removing inside the index loop is allowed only because the loop breaks at once.
     */
    public void remove(Context ctx, String l) {
        FDL.d(TAG, REMOVE_ACK);
        synchronized (lock) {
            List<String> ackQueue = params.getParamValues(ctx, "ack_queue");
            int size = ackQueue.size();
            for (int i = 0; i < size; i++) {
                if (ackQueue.get(i).compareTo(l) == 0) {
                    ackQueue.remove(i);
                    params.setParamValues(ctx, "ack_queue", ackQueue);
                    params.delete(ctx, l);
                    break;
                }
            }
        }
    }

    /**
     * The try wraps the whole loop, so a stored packet that fails to parse ends the loop and only
     * the entries read so far are returned; HashMap order is not queue order.
     */
    public Map<String, JSONObject> getQueue(Context ctx) {
        Map<String, JSONObject> out = new HashMap<>();
        try {
            synchronized (lock) {
                List<String> ackQueue = params.getParamValues(ctx, "ack_queue");
                int n = ackQueue.size();
                for (int i = 0; i < n; i++) {
                    String l = ackQueue.get(i);
                    String s = params.getStringPref(ctx, l);
                    JSONObject jso = new JSONObject(s);
                    out.put(l, jso);
                }
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return out;
    }
}
