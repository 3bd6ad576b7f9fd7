/*
 * Process-wide registry of SessionStream objects keyed by each stream's id, reached through a
 * lazily created singleton.
 */
package com.bridevia.arotcpcollector.session;

import com.bridevia.arotcpcollector.SessionStream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStreamManager {
    private static volatile SessionStreamManager instance;
    public Map<Long, SessionStream> mSessionStreamList;
    public static synchronized SessionStreamManager GetSessionStreamManager() {
        if (instance == null) {
            synchronized (SessionStreamManager.class) {
                if (instance == null) {
                    instance = new SessionStreamManager();
                }
            }
        }
        return instance;
    }

    private SessionStreamManager() {
        // A concurrent map lets streams be added and removed from several threads; adding a stream
        // whose id is already present replaces the earlier entry.
        mSessionStreamList = new ConcurrentHashMap();
    }

    public void Add(SessionStream stream) {
        mSessionStreamList.put(stream.getId(), stream);
    }

    public void Remove(SessionStream stream) {
        // Removal goes by id, so whatever stream is stored under that id is dropped.
        mSessionStreamList.remove(stream.getId());
    }

    public void Clear() {
        mSessionStreamList.clear();
    }
}
