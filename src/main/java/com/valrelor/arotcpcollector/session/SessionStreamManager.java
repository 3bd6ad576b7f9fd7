/*
 * Keeps a process-wide registry of session streams keyed by stream id and renders them as text.
 * Add and Remove key on getId, and the map is a ConcurrentHashMap, so these calls can come from
 * different threads. toString walks a snapshot of the keys, printing each stream's session
 * followed by its packet count and, in debug builds, its packet log.
 */
package com.valrelor.arotcpcollector.session;

import android.util.Log;

import com.valrelor.arotcpcollector.DebugHelper;
import com.valrelor.arotcpcollector.SessionStream;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;
import nielsen.metersdk.localvpn.util.CommonSeps;

public class SessionStreamManager {
    private static SessionStreamManager instance = new SessionStreamManager();

    public static SessionStreamManager getInstance() {
        return instance;
    }

    private final String TAG;
    private final String ADD;
    private final String REMOVE;
    private final String CLEAR;
    private final String TOTAL;
    /**
     * Public, so callers can read or change the map directly as well as through Add and Remove.
     */
    public final Map<Long, SessionStreamBase> mSessionStreamMap;
    private int lastValue;

    private SessionStreamManager() {
        this.TAG = "BRO:SessionStreamManager";
        this.ADD = "add - total: ";
        this.REMOVE = "remove - total: ";
        this.CLEAR = "clear - total: ";
        this.TOTAL = "total: ";

        this.mSessionStreamMap = new ConcurrentHashMap<>();
        this.lastValue = -1;
    }

    public void Add(SessionStreamBase sessionStream) {
        // A second Add with the same id replaces the earlier stream.
        this.mSessionStreamMap.put(sessionStream.getId(), sessionStream);
    }

    public void Remove(SessionStreamBase sessionStream) {
        this.mSessionStreamMap.remove(sessionStream.getId());
    }

    public void Clear() {
        this.mSessionStreamMap.clear();
        // The size is read after clearing, so it is 0 unless another thread added a stream in
        // between; it is kept in lastValue and logged.
        int size = this.mSessionStreamMap.size();
        lastValue = size;
        Log.d(TAG, this.CLEAR + size);
    }


    /**
     * Clears and reuses the caller's builder, so its earlier contents are lost; the returned
     * String is built from that builder.
     */
    public String toString (StringBuilder outputBuilder) {
        outputBuilder.delete(0, outputBuilder.length());
        CommonSeps commonSeps = CommonSeps.getInstance();

        Set<Long> keySet = this.mSessionStreamMap.keySet();
        final int LENGTH = keySet.size();
        // Keys are copied to an array so iteration does not follow the live map; a key removed
        // after the copy makes get return null and is skipped.
        Long[] keys = keySet.toArray(new Long[LENGTH]);

        for (int i = 0; i < keys.length; ++i) {
            Session session;
            SessionStreamBase sessionStream = keys[i] == null ? null : this.mSessionStreamMap.get(keys[i]);

            // Each stream is cast to SessionStream to reach its session, so every stream added
            // must be a SessionStream; streams without a session produce no output.
            if (sessionStream != null && (session = ((SessionStream) sessionStream).mSession) != null) {
                // Append the SessionData to the output
                session.append(outputBuilder);

                // Append the number of packets for this session
                outputBuilder.append(commonSeps.SPACE).append(sessionStream.totalPackets);

                if (DebugHelper.DEBUG) {
                    // Append the packetLog if requested
                    outputBuilder.append(CommonSeps.getInstance().NEW_LINE);
                    sessionStream.append(session, outputBuilder);
                }
            }
        }

        return outputBuilder.toString();
    }

    public void log() {
    }
}
