/*
 * Writes queued client data to a UDP session's channel one packet at a time, until the session's
 * sending stream reports nothing left. Each packet is copied into the shared byteBuffer in chunks
 * no larger than its capacity.
 */
package com.att.arotcpcollector.session.udp;

import com.att.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.PacketBase;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;

public class UdpDataWriterWorker extends SocketDataWorker<UdpSession> {
	private static final String TAG = "ARO:UdpDataWriterWorker";    
	private static final String SUPER_TAG = TAG + ":SocketDataWorker"; 
	
	public UdpDataWriterWorker(UdpSession session) {
		super(SUPER_TAG, session);
	}

	@Override
	protected void processSocketData() throws IOException, NotYetConnectedException {
		
		DatagramChannel socketChannel = mSession.getChannel();
		
		// The body runs once before hasDataToSend is consulted, so the first packet is taken
		// without a check.
		do {
			PacketBase packet = mSession.sendingStream.getSendingData();

			byte[] buf = packet.getBuffer();
			int offset = packet.length;
			int bytes = byteBuffer.capacity();
			// count is reduced only by the bytes actually written
			for (int count = offset; count > 0; ) {
				byteBuffer.clear();
				// offset - count is the index of the next unsent byte. A 5000-byte packet with a
				// 4096-byte buffer sends bytes 0-4095, then 904 bytes starting at 4096.
				byteBuffer.put(buf, offset - count, (count > bytes ? bytes : count));
				byteBuffer.flip();
				// A write may take only part of the chunk, so it repeats until the buffer is
				// drained.
				while (byteBuffer.hasRemaining()) {
					count -= socketChannel.write(byteBuffer);
				}
			}
		} while (mSession.sendingStream.hasDataToSend(mSession));
			
	}

	@Override
	public String getType() {
		return TAG;
	}

}
