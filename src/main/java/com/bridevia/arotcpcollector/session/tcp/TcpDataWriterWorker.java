package com.bridevia.arotcpcollector.session.tcp;

import com.bridevia.arotcpcollector.session.SocketDataWorker;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

/**
 * Asynchronously writes Data to Destination Server
 */
public class TcpDataWriterWorker extends SocketDataWorker<TcpSession> {

  private static final String TAG = "CRO:TcpDataWriterWorker";

  public TcpDataWriterWorker(TcpSession session) {
    super(session);
  }

  @Override
  protected void processSocketData(ByteBuffer buffer) throws IOException, NotYetConnectedException {

    SocketChannel destinationChannel = mSession.getChannel();

    byte[] sendingData = mSession.getSendingData();
    int sendingDataSize = sendingData.length;
    int capacity = buffer.capacity();
    int remaining = sendingDataSize;
    // send in chunks to avoid exceeding ByteBuffer capacity
    while (remaining > 0) {
      // Each pass copies at most the buffer capacity. remaining falls by the bytes actually
      // written, so sendingDataSize - remaining points at the first unsent byte.
      buffer.put(sendingData, sendingDataSize - remaining, remaining > capacity ? capacity : remaining);
      ((Buffer) buffer).flip(); // Flip for reading
      // write may take fewer bytes than offered, so this loops until the chunk is drained.
      while (buffer.hasRemaining()) {
        int written = destinationChannel.write(buffer);
        remaining -= written;
      }
      ((Buffer) buffer).clear(); // clear buffer so we don't write same data again
    }
  }

}
