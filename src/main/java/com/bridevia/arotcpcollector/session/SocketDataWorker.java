package com.bridevia.arotcpcollector.session;

import android.util.Log;

import com.bridevia.arotcpcollector.socket.SocketData;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ExceptionUtil;

/**
 * Base class to be used for sending and receiving data to Destination Server
 *
 * This class is intended to be used in concurrent communication
 *
 * {@link java.nio.channels.ReadableByteChannel#read(ByteBuffer)},
 * {@link java.nio.channels.WritableByteChannel#write(ByteBuffer)}
 *
 * while not designated as 'synchronized,' are internally synchronized against other I/O operations
 * on the same channel.
 */
public abstract class SocketDataWorker<SessionT extends Session> implements Runnable {

  private static final String TAG = "CRO:SocketDataWorker";

  /**
   * Each pool thread gets its own 65535-byte buffer. get() clears it on every call, so each run
   * starts at position 0 with the full limit.
   */
  protected static final ThreadLocal<ByteBuffer> BUFFER = new ThreadLocal<ByteBuffer>() {
    @Override
    protected ByteBuffer initialValue() {
      return ByteBuffer.allocate(65535);
    }

    @Override
    public ByteBuffer get() {
      ByteBuffer buffer = super.get();
      ((Buffer) buffer).clear();
      return buffer;
    }
  };

  private volatile boolean mIsBusy;
  protected SocketData mSocketData;
  protected SessionT mSession;

  protected SocketDataWorker(SessionT session) {
    mSocketData = SocketData.getInstance();
    mSession = session;
  }

  @Override
  public void run() {
    try {
      // This is set here as well as in submit, and cleared in finally, so isBusy turns false only
      // after processing has ended, whichever path it took.
      mIsBusy = true;
      mSession.setLastAccessed(System.currentTimeMillis());
      processSocketData(BUFFER.get());

    } catch (NotYetConnectedException e) {
      Log.e(TAG, mSession + " " + e);
    } catch (IOException e) {
      Log.e(TAG, mSession + " " + e);
      // An I/O failure resets the session connection. A channel that is not yet connected is only
      // logged.
      mSession.resetConnection();
    } catch (Exception e) {
      Objects.requireNonNull(ExceptionUtil.getInstance());
      CrashlyticsUtil.getInstance().e(TAG, "Exception", e);
    } finally {
      mIsBusy = false;
    }
  }

  public boolean isBusy() {
    return mIsBusy;
  }

  public void submit(ThreadPoolExecutor workPool) {
    // Marked busy before queuing, so isBusy reports true from submission onward, including while
    // the task still waits in the pool queue.
    mIsBusy = true;
    workPool.execute(this);
  }

  protected abstract void processSocketData(ByteBuffer buffer) throws IOException;

}
