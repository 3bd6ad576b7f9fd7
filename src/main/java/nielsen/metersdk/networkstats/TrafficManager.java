package nielsen.metersdk.networkstats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import nielsen.metersdk.fdl.FDL;

/**
 * Reads /sys/class/net and /proc/uid_stat for information about network state and traffic data
 */
public class TrafficManager {
  /**
   * Created eagerly, so one shared buffer serves all callers.
   */
  private static final TrafficManager
      instance = new TrafficManager();
  private final String TAG = "NMS:SysClassNet";
  private final String SYS_CLASS_NET = "/sys/class/net/";
  private final String CARRIER = "/carrier";
  private final String RX_BYTES = "/statistics/rx_bytes";
  private final String TX_BYTES = "/statistics/tx_bytes";
  /**
   * Shared read buffer for every uid_stat read; at most 16 bytes of a file are examined, so at
   * most 16 digits are parsed.
   */
  private final byte buf[] = new byte[16];
  private final String PROC_UID_STAT = "/proc/uid_stat/";
  private final String TCP_RCV = "/tcp_rcv";
  private final String UDP_RCV = "/udp_rcv";
  private final String TCP_SND = "/tcp_snd";
  private final String UDP_SND = "/udp_snd";
  private final String EXCEPTION_GETTING_TCP_BYTES = "Exception getting TCP bytes from ";
  private final String MESSAGE = " message: ";
  private final String R = "r";

  public static TrafficManager getInstance() {
    return instance;
  }

  private TrafficManager() {
  }

  /**
   * Gets bytes received at a socket level.
   *
   * @param uid The uid of the process for which data is to be collected.
   * @return long that represents the number of bytes received.
   */
  public long getUidRxBytes(int uid) {
    // Using StringBuilder instead of String objects.
    StringBuilder rxSB = new StringBuilder();

    rxSB.delete(0, rxSB.length());
    rxSB.append(PROC_UID_STAT);
    rxSB.append(uid);
    rxSB.append(TCP_RCV);
    long tcpBytes = getNumberFromFilePath(rxSB.toString());

    rxSB.delete(0, rxSB.length());
    rxSB.append(PROC_UID_STAT);
    rxSB.append(uid);
    rxSB.append(UDP_RCV);
    long udpBytes = getNumberFromFilePath(rxSB.toString());

    // Each part is 0 if its file could not be opened or read.
    return (tcpBytes + udpBytes);
  }

  /**
   * Gets bytes transmitted at a socket level.
   *
   * @param uid The uid of the process for which data is to be collected.
   * @return long that represents the number of bytes transmitted.
   */
  public long getUidTxBytes(int uid) {
    // Using StringBuilder instead of String objects.
    StringBuilder txSB = new StringBuilder();

    txSB.delete(0, txSB.length());
    txSB.append(PROC_UID_STAT);
    txSB.append(uid);
    txSB.append(TCP_SND);
    long tcpBytes = getNumberFromFilePath(txSB.toString());

    txSB.delete(0, txSB.length());
    txSB.append(PROC_UID_STAT);
    txSB.append(uid);
    txSB.append(UDP_SND);
    long udpBytes = getNumberFromFilePath(txSB.toString());

    return (tcpBytes + udpBytes);
  }

  /**
   * Takes file name and returns number that is used to collect the number of bytes transmitted or
   * received by a given process.
   *
   * @param filePath the filePath that is being read
   * @return long that represents the value at the end of the filePath.
   */

  private long getNumberFromFilePath(String filePath) {
    long result;
    RandomAccessFile file = null;

    // Read the file specified by filePath.
    try {
      // A missing uid_stat file is treated as 0 bytes, so a uid with no TCP or UDP entry still
      // gets a sum.
      file = getFile(filePath);
    } catch (FileNotFoundException e) {
      // ok, do not print the stack trace.
      FDL.w(TAG, "Exception");
      file = null;
    } catch (IOException e) {
      FDL.e(TAG, "IOException", e);
      file = null;
    }

    if (file != null) {
      result = getNumberFromFile(file, filePath);
    } else {
      result = 0;
    }

    return result;
  }

  /**
   * Synchronized because the singleton shares one buffer across all callers; concurrent reads
   * would overwrite each other's digits.
   */
  private synchronized long getNumberFromFile(RandomAccessFile file, String filePath) {
    long result = 0L;
    int count = 0;
    try {
      count = file.read(buf);
      file.close();
      // Cleared so the finally block does not close the file a second time.
      file = null;
    } catch (IOException e) {
      // ok, do not print the stack trace.
      FDL.w(TAG, EXCEPTION_GETTING_TCP_BYTES + filePath + MESSAGE + e.getMessage());
      // A failed read counts as 0 bytes rather than propagating.
      return 0;
    } finally {
      if (file != null) {
        try {
          file.close();
        } catch (IOException e2) {
          FDL.e(TAG, "Exception closing " + filePath, e2);
        }
      }
    }

    int currentChar;
    // Parses leading ASCII digits and stops at the first non-digit, so "1234\n" gives 1234; a file
    // starting with a non-digit gives 0.
    for (int x = 0; x < count; x++) {
      currentChar = buf[x];
      if (currentChar >= 0x30 && currentChar <= 0x39) {
        result = (result * 10) + (currentChar - 0x30);
      } else {
        break;
      }
    }
    return result;
  }

  /**
   * Returns if the interface is carrying
   *
   * @param intf Interface to check
   * @return true if carrying, false otherwise
   */
  public boolean isUp(String intf) {
    StringBuilder carrier = new StringBuilder(SYS_CLASS_NET);
    carrier.append(intf);
    carrier.append(CARRIER);
    File fI = new File(carrier.toString());
    // True only when the carrier file exists, is readable and reports a carrier.
    return fI.canRead() && readLong(intf, CARRIER) == 1L;
  }

  /**
   * Number of bytes the interface has received
   *
   * @param intf Interface to read from
   * @return Number of bytes received
   * @throws IOException IOException
   */
  public long getRxBytes(String intf) throws IOException {
    return readLong(intf, RX_BYTES);
  }

  /**
   * Number of bytes the interface has transmitted
   *
   * @param intf Interface to read from
   * @return Number of bytes transmitted
   * @throws IOException IOException
   */
  public long getTxBytes(String intf) throws IOException {
    return readLong(intf, TX_BYTES);
  }

  /**
   * Helper for opening RandomAccessFile
   *
   * @param path File to open
   * @return RandomAccessFile
   * @throws IOException
   */

  private RandomAccessFile getFile(String path) throws IOException {
    RandomAccessFile raf;
    File f = new File(path);
    raf = new RandomAccessFile(f, R);
    return raf;
  }

  /**
   * Helper for reading a long from a file
   *
   * @param intf     Interface to read from
   * @param filename path of the file below the interface directory
   * @return long from reading the file
   */
  private long readLong(String intf, String filename) {
    // Any failure, including an empty file where readLine returns null and Long.valueOf throws,
    // leaves the result at 0 instead of throwing.
    long result = 0L;
    RandomAccessFile raf = null;
    StringBuilder sb = new StringBuilder(SYS_CLASS_NET);
    sb.append(intf);
    sb.append(filename);
    try {
      raf = getFile(sb.toString());
      // read the file - only read one value per file, use readLine.
      result = Long.valueOf(raf.readLine());
    } catch (FileNotFoundException e) {
      // this can occur if the file is not available.  not sure why - ok not
      // to print the stack trace in this case.
      FDL.w(TAG, "Exception");
    } catch (Exception e) {
      FDL.e(TAG, "Exception", e);
    } finally {
      if (raf != null) {
        try {
          raf.close();
          // Cleared after closing so the reference is not reused.
          raf = null;
        } catch (IOException e) {
          FDL.e(TAG, "IOException", e);
        }
      }
    }

    return result;
  }
}
