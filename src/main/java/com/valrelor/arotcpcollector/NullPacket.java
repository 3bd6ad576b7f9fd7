/*
 * Packet subclass whose setBuffer takes in nothing: it ignores all four arguments and only logs an
 * error with a new Exception for the stack trace.
 */
package com.valrelor.arotcpcollector;

import android.util.Log;

import com.galvotec.att.arocollector.Packet;

import nielsen.metersdk.localvpn.util.ByteArrayCache;

public class NullPacket extends Packet {
    private static final String TAG = "BRO:NullPacket";

    public NullPacket() {
        super();
    }

    @Override
    public void setBuffer(byte[] packetBuffer, int arrayOffset, String arrayClass, ByteArrayCache byteArrayCache) {
        Log.e(TAG, "Exception", new Exception());
    }
}
