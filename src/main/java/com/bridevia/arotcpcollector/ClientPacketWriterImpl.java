/*
 * Implements IClientPacketWriter by handing every write and flush straight to the FileOutputStream
 * given to the constructor; it never opens or closes that stream.
 */
package com.bridevia.arotcpcollector;

import java.io.FileOutputStream;
import java.io.IOException;

public class ClientPacketWriterImpl implements IClientPacketWriter {

	FileOutputStream clientwriter;

	public ClientPacketWriterImpl(FileOutputStream clientwriter){
		this.clientwriter=clientwriter;
	}

	@Override
	public void write(byte[] data) throws IOException {
		clientwriter.write(data);
	}

	@Override
	public void write(byte[] data, int offset, int count) throws IOException {
		// offset and count pass through unchanged, so FileOutputStream rejects a range that falls
		// outside data.
		clientwriter.write(data, offset, count);

	}
	@Override
	public void flush() throws IOException {
		clientwriter.flush();
	}

}
