package com.bridevia.arotcpcollector;

import java.io.IOException;

/**
 * Output sink for raw packet bytes. In the three-argument write, offset and count select the slice
 * of data to write.
 */
public interface IClientPacketWriter {

	void write(byte[] data) throws IOException;

	void write(byte[] data, int offset, int count) throws IOException;

	void flush() throws IOException;

}
