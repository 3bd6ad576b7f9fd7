package com.solderia.att.arocollector.util;

import java.io.ByteArrayOutputStream;

public class ReuseByteArrayOutputStream extends ByteArrayOutputStream {
    private byte[] byteArray;

    public ReuseByteArrayOutputStream() {
        // Matches the default buffer size of 32 in ByteArrayOutputStream.
        byteArray = new byte[32];
    }

    public ReuseByteArrayOutputStream(final int size) {
        super(size);
        byteArray = new byte[size];
    }

    // Returns a reused array, which may be longer than the written data (see size()).
    @Override
    public byte[] toByteArray() {
        // Grows only when the written data no longer fits. The returned array is overwritten by
        // the next call.
        if (byteArray.length < count) {
            byteArray = new byte[count];
        }
        System.arraycopy(buf, 0, byteArray, 0, count);
        return byteArray;
    }

}
