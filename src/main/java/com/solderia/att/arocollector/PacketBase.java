package com.solderia.att.arocollector;

import nielsen.metersdk.localvpn.util.ByteArrayCache;

/**
 * Bytes of a packet or of buffered session data: the first length bytes of the buffer. The buffer may
 * be longer than length, as pooled arrays are.
 */
public class PacketBase {
    public int length;
    private byte[] buffer;

    public PacketBase() {
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * tag and byteArrayCache tell where the buffer came from. The packet keeps no claim on it: the
     * caller that took it from the cache releases it.
     */
    public void setBuffer(byte[] buffer, int length, String tag, ByteArrayCache byteArrayCache) {
        this.buffer = buffer;
        this.length = length;
    }
}
