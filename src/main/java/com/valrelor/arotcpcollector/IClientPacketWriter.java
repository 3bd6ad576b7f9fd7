/*
 * Base packet writer whose methods do no I/O: each one only reports a "Not Implemented" error
 * through CrashlyticsUtil, with a new Exception that supplies the stack trace. Subclasses override
 * the methods to write data.
 */
package com.valrelor.arotcpcollector;

import java.io.IOException;

import nielsen.metersdk.localvpn.util.CrashlyticsUtil;

public class IClientPacketWriter {
    private final String TAG = "BRO:IClientPacketWriter";

    public void write(byte[] b) throws IOException {
        CrashlyticsUtil.getInstance().e(TAG, "Not Implemented", new Exception());
    }

    public void write(byte[] b, int off, int len) throws IOException {
        CrashlyticsUtil.getInstance().e(TAG, "Not Implemented",  new Exception());

    }//end write(byte[] b, int off, int len)

    public void flush() throws IOException {
        CrashlyticsUtil.getInstance().e(TAG, "Not Implemented",  new Exception());

    }//end flush()
}
