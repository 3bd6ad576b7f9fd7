/*
 * Declares the TCP session debug hooks as empty methods, so when debugging is off each call
 * returns at once and session code can call the hooks without checking a flag.
 * TcpSessionDebugHelper overrides them with logging, and the factory chooses which of the two
 * classes callers receive.
 */
package com.att.arotcpcollector.session.tcp;

import com.att.arotcpcollector.session.Session;
import com.att.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.ip.IPHeader;
import com.galvotec.att.arocollector.Packet;

/**
 * The class is concrete so it can be created directly as the silent helper. Callers hold it
 * through this type, so a new hook needs an empty method here and a logging override in the
 * subclass.
 */
public class TcpSessionDebugHelperBase {
    /**
     * There is no state here to clear; the logging subclass resets its last window values.
     */
    public void reset() {
    }

    public void logSetSendUnack(String TAG, String header, long oldSendUnack, long sendUnackValue, String condition) {
    }

    public void logSetSendNext(String TAG, String header, long oldSendNext, long sendNextValue, String condition) {
    }

    public void logSetMaxSegmentSize(String TAG, String header, int maxSegmentSize, int value) {
    }

    public void logSetAcked(String TAG, String header, boolean acked, boolean value) {
    }

    public void logSetRecSequence(String TAG, String header, long oldValue, long value) {
    }

    public void logHasReceivedLastSegment(String TAG, String header, boolean oldValue, boolean value) {
    }

    public void logSetPacketCorrupted(String TAG, String header, boolean oldValue, boolean value) {
    }

    public void logSetTimestampSender(String TAG, String header, int oldValue, int value) {
    }

    public void logSetTimestampReplyto(String TAG, String header, int oldValue, int value) {
    }

    public void logSetResendPacketCounter(String TAG, String header, int oldValue, int value) {
    }

    public void logLastDuration(String TAG, String header, long oldValue, long value, String condition) {
    }

    public void logSendWindowSize(String TAG, String header, int oldValue, int value, String condition) {
    }

    public void logSendWindowScale(String TAG, String header, int oldValue, int value, String condition) {
    }

    public void logSetSynAckNumber(String TAG, String header, long oldValue, long value) {
    }

    public void logSetFinAckNumber(String TAG, String header, long oldValue, long value) {
    }

    public void submitClosed(String TAG, String header, SocketDataWorker socketDataWorker) {
    }

    public void submitClosing(String TAG, String header, SocketDataWorker socketDataWorker) {
    }

    /**
     * Callers still run the window-full sequence in order (this method, an append method, then
     * logClientWindowFullResult); in this class every step does nothing.
     */
    public void logClientWindow(String TAG, String header, final long sendUnack, final long sendWindowMagic, final long sendNext, final long sendWindow, final long sendWindowMagicSnapshot, final float sendWindowMagicMultiplier, final String isRTO, String from) {
    }

    public void logClientWindowFullResult(String TAG, String header, boolean currentValue, boolean value) {
    }

    public void appendClientWindowFullTrue(String TAG, String header) {
    }

    public void appendClientWindowFullFalse(String TAG, String header) {
    }

    public void appendClientWindowFullFalseSendWindow(String TAG, String header) {
    }

    /**
     * No header is parsed here, so with debugging off packets are not read again for logging.
     */
    public void handlePacket(String TAG, String header, Packet packetData, IPHeader ipHeader) {
    }

    public void handlePacketStopReading(String TAG, String header) {
    }

    public void forcedCloseTestZeroBytes(String TAG, Session session, boolean forcedClosedTest) {
    }

    public void forcedCloseTestException(String TAG, Session session, boolean forcedClosedTest) {
    }
}
