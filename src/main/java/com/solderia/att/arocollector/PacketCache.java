package com.solderia.att.arocollector;

import com.galvotec.att.arocollector.Packet;
import com.valrelor.arotcpcollector.ListCache;

/**
 * Pool of Packet objects, safe for several threads.
 */
public class PacketCache extends ListCache<Packet> {
    private static final int MAX_SIZE = 100;

    public PacketCache(String tag) {
        super(tag, MAX_SIZE);
    }

    @Override
    public synchronized Packet get(Object args) {
        return super.get(args);
    }

    @Override
    public synchronized void release(Packet packet) {
        super.release(packet);
    }

    @Override
    protected Packet getNew(Object args) {
        return new Packet();
    }
}
