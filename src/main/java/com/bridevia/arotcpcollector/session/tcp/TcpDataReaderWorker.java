/*
 * Moves bytes from the destination server back to the client as TCP segments. processSocketData
 * reads into the thread-local buffer supplied by SocketDataWorker.run, and each successful read is
 * copied into the session's received-data queue. pushDataToClient then drains that queue in chunks
 * the size of one segment, advancing the session's sendNext. Reading and sending both stop while
 * the session reports the client window as full. Each packet built here goes to the client through
 * SocketData and is also copied to the pcap output.
 */
package com.bridevia.arotcpcollector.session.tcp;

import android.util.Log;

import com.bridevia.arotcpcollector.DebugHelper;
import com.bridevia.arotcpcollector.ip.IPv4Header;
import com.bridevia.arotcpcollector.session.Session;
import com.bridevia.arotcpcollector.session.SocketDataWorker;
import com.bridevia.arotcpcollector.tcp.TCPHeader;
import com.bridevia.arotcpcollector.tcp.TCPPacketFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.Objects;

import nielsen.metersdk.localvpn.util.ExceptionUtil;

/**
 * Asynchronously reading Data from Destination Server.
 */
public class TcpDataReaderWorker extends SocketDataWorker<TcpSession> {

  private static final String TAG = "CRO:TcpDataReaderWorker";

  public TcpDataReaderWorker(TcpSession session) {
    super(session);
  }

  @Override
  protected void processSocketData(ByteBuffer buffer) throws IOException, NotYetConnectedException {

    SocketChannel destinationChannel = mSession.getChannel();
    int readBytes;
    // The window is checked before each read, so no more destination data is pulled while the
    // client cannot accept it.
    while (!mSession.isClientWindowFull()) {
      readBytes = destinationChannel.read(buffer);
      if (readBytes > 0) {
        sendToRequester(buffer, destinationChannel, readBytes);
      } else if (readBytes == -1) {
        // A return of -1 means the destination closed its side; the loop still breaks below
        // because -1 is not positive.
        mSession.closeConnection();
      }
      ((Buffer) buffer).clear();
      // A read of zero means nothing is available right now on the channel, so the worker returns
      // instead of spinning.
      if (readBytes <= 0) {
        break;
      }
    }
  }

  private void sendToRequester(ByteBuffer buffer, SocketChannel destinationChannel, int readBytes) {
    Session session = mSession;
    if (session == null) {
      Log.e(TAG, "Session not found for dest. server: " + destinationChannel.socket().getInetAddress().getHostAddress());
      return;
    }

    // A full read of 65535 bytes, the capacity of the shared buffer, means more data may follow,
    // so only a shorter read marks the segment as the last one.
    if (readBytes < 65535) {
      mSession.setHasReceivedLastSegment(true);
    } else {
      mSession.setHasReceivedLastSegment(false);
    }

    ((Buffer) buffer).limit(readBytes);
    ((Buffer) buffer).flip(); // Flip for reading

    byte[] recBytes = new byte[readBytes];
    // The copy starts at offset 0 of the backing array because the read began at position 0 after
    // the buffer was cleared.
    System.arraycopy(buffer.array(), 0, recBytes, 0, readBytes);
    mSession.addReceivedData(recBytes);

    // Send to vpn while there is data
    while (mSession.hasReceivedData() && !Thread.currentThread().isInterrupted()) {
      // Each call sends at most one segment, so this loop repeats until the queue is empty or the
      // thread is interrupted.
      pushDataToClient();
    }
  }

  private void pushDataToClient() {
    if (!mSession.hasReceivedData()) {
      Log.d(TAG, mSession + " no data for vpn client");
      return;
    }

    final IPv4Header ipHeader = mSession.getLastIPheader();
    final TCPHeader tcpHeader = mSession.getLastHeader();

    // segment size minus room for the headers
    int payloadSize = mSession.getMaxSegmentSize() - 60;
    // For example, an MSS of 1460 gives 1400 payload bytes. An MSS of 60 or less would give zero
    // or a negative size, so 1024 is used instead.
    if (payloadSize < 1) {
      // fall back to a default chunk size
      payloadSize = 1024;
    }
    byte[] nextRecBufferToSend = mSession.getReceivedData(payloadSize);
    if (nextRecBufferToSend != null && nextRecBufferToSend.length > 0) {

      long currentSendSeq = mSession.getSendNext();
      // With sendNext at 1000 and a 1400-byte chunk, the packet carries sequence 1000 and sendNext
      // becomes 2400.
      long nextSendSeq = mSession.getSendNext() + nextRecBufferToSend.length;
      if (DebugHelper.DEBUG) {
        Log.d(TAG, mSession + " sending vpn client body len: " + nextRecBufferToSend.length + ", current seq: " + currentSendSeq + ", next seq: " + nextSendSeq);
      }
      mSession.setSendNext(nextSendSeq);
      mSession.setResendPacketCounter(0);

      byte[] data = TCPPacketFactory.getInstance().createResponsePacketData(ipHeader, tcpHeader, nextRecBufferToSend, mSession.hasReceivedLastSegment(),
          mSession.getRecSequence(), currentSendSeq, mSession.getTimestampSender(), mSession.getTimestampReplyto());

      // wait until the client window has room again
      while (mSession.isClientWindowFull()) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // Restoring the interrupt flag lets the loop in sendToRequester see the interruption and
          // stop.
          Objects.requireNonNull(ExceptionUtil.getInstance());
          Log.e(TAG, "InterruptedException", e);
          Thread.currentThread().interrupt();
          return;
        }
      }

      mSocketData.sendDataRecieved(data);
      mSocketData.sendDataToPcap(data, false);
    }

  }

}
