/*
 * Passes each write and flush straight to the FileOutputStream given at construction, replacing
 * the base class methods that only log "Not Implemented".
 */
package com.valrelor.arotcpcollector;

import java.io.FileOutputStream;
import java.io.IOException;

public class ClientPacketWriterImpl extends IClientPacketWriter {

    FileOutputStream clientwriter;

    /**
     * The stream is stored unchecked, so a null stream makes every later call throw
     * NullPointerException.
     */
    public ClientPacketWriterImpl(FileOutputStream writer) {
        clientwriter=writer;

    }

    @Override
    public void write(byte[] b) throws IOException {

        clientwriter.write(b);

    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        clientwriter.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {

        clientwriter.flush();

    }

}
