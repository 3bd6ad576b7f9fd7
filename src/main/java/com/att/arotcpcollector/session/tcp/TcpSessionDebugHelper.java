/*
 * Writes debug traces of TCP session state to the Android log, overriding the no-op hooks of
 * TcpSessionDebugHelperBase. Each logging method takes the StringBuilder from ThreadCache's thread
 * session, clears it, builds one message and logs it. The setter hooks log only when the old and
 * new values differ, in the form name old->new. The client-window trace spans several calls that
 * share that builder and must run in order: logClientWindow leaves a prefix in it, one append
 * method adds the outcome, and logClientWindowFullResult prints the result only when the outcome
 * changed. The last-seen window fields let logClientWindow print only on change, and reset clears
 * them.
 */
package com.att.arotcpcollector.session.tcp;

import android.util.Log;

import com.att.arotcpcollector.session.Session;
import com.att.arotcpcollector.session.SocketDataWorker;
import com.solderia.att.arocollector.ip.IPHeader;
import com.solderia.att.arocollector.session.tcp.TcpSessionDebugHelperStrings;
import com.solderia.att.arocollector.session.tcp.TcpSessionStrings;
import com.galvotec.att.arocollector.Packet;
import com.galvotec.att.arocollector.tcp.TCPHeader;
import com.galvotec.att.arocollector.tcp.TCPPacketFactory;

import nielsen.metersdk.localvpn.util.CommonStrings;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * Holds state (the last logged window values), so every caller of one instance shares a single
 * change history; the factory in this package creates one instance when SessionBase.DEBUG is set.
 */
public class TcpSessionDebugHelper extends TcpSessionDebugHelperBase {

    private final TcpSessionStrings tcpSessionStrings = TcpSessionStrings.getInstance();
    private final TcpSessionDebugHelperStrings tcpSessionDebugHelperStrings = TcpSessionDebugHelperStrings.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();


    /**
     * Supplies the session object whose stringBuilder each method clears and reuses instead of
     * allocating a new builder for each message.
     */
    private final ThreadCache threadCache = ThreadCache.getInstance();

    /**
     * Outcome texts added by the appendClientWindowFull methods, and the label printed before the
     * computed window delta.
     */
    private final String TRUE_FROM_TO_FAR_AHEAD = "true from to far ahead of window";
    private final String FALSE_FROM_SEND_WINDOW = "false from sendWindow";
    private final String DELTA = "(sendUnack + sendWindowMagic) - sendNext (+false -true): ";
    /**
     * Suffixes appended after the session's string in the two forced-close test messages.
     */
    private final String FORCED_CLOSED_TEST_ZERO_BYTES_TO_READ = "forcedClosedTest - connection seems to be forced close as it should be - 0 bytes";
    private final String FORCED_CLOSED_TEST_EXPECTED_EXCEPTION = "forcedClosedTest - connection seems to be forced close as it should be";

    /**
     * Values from the previous logClientWindow call, compared with the next call's arguments so
     * that an unchanged window is not logged again.
     */
    private long lastSendUnack;
    private long lastSendWindowMagic;
    private long lastSendNext;

    @Override
    public void reset() {
        // After a reset the next logClientWindow logs unless sendUnack, sendWindowMagic and
        // sendNext are all zero, because zero is then the remembered value.
        lastSendUnack = lastSendWindowMagic = lastSendNext = 0L;
    }

    @Override
    public void logClientWindow(String TAG, String header,
                                final long sendUnack, final long sendWindowMagic, final long sendNext, final long sendWindow, final long sendWin, final float sendWindowScale, final String isRTO, String from) {


        // This builder carries the two log lines and also the prefix left at the end, which the
        // append and result methods continue.
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;

        // Only log when one of the window values changed since the last call
        if (sendUnack != lastSendUnack
                || sendWindowMagic != lastSendWindowMagic
                || sendNext != lastSendNext) {

            stringBuilder.delete(0, stringBuilder.length());
            // The first line shows sendNext, sendUnack and sendWindow, with isRTO appended
            // directly after the window value and the caller's reason last.
            stringBuilder.append(header)
                    .append("updateClientWindowFull - ")
                    .append(" sendNextAck: ").append(sendNext)
                    .append(":setSendUnack: ").append(sendUnack)
                    .append(" sendWindow: ").append(sendWindow).append(isRTO)
                    .append(" reason: ").append(from);
            Log.d(TAG, stringBuilder.toString());

            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header)
                    .append("updateClientWindowFull - ")
                    .append(DELTA);
            // Delta example: sendUnack 1000, sendWindowMagic 500 and sendNext 1200 give 300; by
            // the DELTA label a positive result reads as false and a negative one as true.
            stringBuilder.append(sendUnack + sendWindowMagic - sendNext);

            Log.d(TAG, stringBuilder.toString());

        }
        // These are stored after the check whether or not anything was logged, so each call is
        // compared with the one just before it.
        lastSendUnack = sendUnack;
        lastSendWindowMagic = sendWindowMagic;
        lastSendNext = sendNext;

        // Prepare the shared builder for the following append/result calls
        stringBuilder.delete(0, stringBuilder.length());
        // This prefix starts the window-full message: an append method adds the outcome and
        // logClientWindowFullResult prints it. Any other logging call on this builder in between
        // clears it and loses the prefix.
        stringBuilder.append(header).append("updateClientWindowFull - ");
    }

    @Override
    public void appendClientWindowFullTrue(String TAG, String header) {
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        // Appends without clearing, so the text follows the prefix that logClientWindow left in
        // the builder.
        stringBuilder.append(TRUE_FROM_TO_FAR_AHEAD);
    }

    @Override
    public void appendClientWindowFullFalse(String TAG, String header) {
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        // Like the other append methods, this adds to the pending window-full message and does not
        // reset it.
        stringBuilder.append("false");
    }


    @Override
    public void appendClientWindowFullFalseSendWindow(String TAG, String header) {
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.append(FALSE_FROM_SEND_WINDOW);
    }

    @Override
    public void logClientWindowFullResult(String TAG, String header, boolean currentValue, boolean oldValue) {
        // Prints the message built by logClientWindow and an append method only when the
        // window-full flag flipped; otherwise the text stays in the builder until the next call
        // clears it.
        if (currentValue != oldValue) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            Log.d(TAG, stringBuilder.toString());
        }
    }

    /**
     * Logs a change of the sendUnack value together with the reason.
     */
    @Override
    public void logSetSendUnack(String TAG, String header, long oldSendUnack, long sendUnackValue, String condition) {

        // This is the pattern for every setter hook below: nothing is logged for an unchanged
        // value. A change from 100 to 250 logs the header, then ":setSendUnack: 100->250 reason: "
        // and the condition.
        if (oldSendUnack != sendUnackValue) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder
                    .append(header).append(":setSendUnack: ").append(oldSendUnack)
                    .append('-').append('>').append(sendUnackValue).append(" reason: ").append(condition);
            Log.d(TAG, stringBuilder.toString());
        }

    }
    /**
     * Logs a change of the sendNext sequence number.
     */
    @Override
    public void logSetSendNext(String TAG, String header, long oldSendNext, long sendNextValue, String condition) {

        if (oldSendNext != sendNextValue) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            // Logged under the label setSendNextAck; the condition argument does not appear in
            // this message.
            stringBuilder
                    .append(header).append(":setSendNextAck: ").append(oldSendNext)
                    .append('-').append('>').append(sendNextValue);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetMaxSegmentSize(String TAG, String header, int maxSegmentSize, int value) {

        // maxSegmentSize is the current value and value the new one, so 1460 to 536 logs
        // ":setMaxSegmentSize: 1460->536".
        if (maxSegmentSize != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(":setMaxSegmentSize: ")
                    .append(maxSegmentSize).append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetAcked(String TAG, String header, boolean acked, boolean value) {

        if (acked != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            // Booleans print as text, so a flip reads ":setAcked: false->true".
            stringBuilder.append(header).append(":setAcked: ")
                    .append(acked).append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetRecSequence(String TAG, String header, long oldValue, long value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder
                    .append(header).append(":setRecSequence: ").append(oldValue)
                    .append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logHasReceivedLastSegment(String TAG, String header, boolean oldValue, boolean value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(":setHasReceivedLastSegment: ").append(oldValue)
                    .append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetPacketCorrupted(String TAG, String header, boolean oldValue, boolean value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder
                    .append(header).append(":setPacketCorrupted: ").append(oldValue)
                    .append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetResendPacketCounter(String TAG, String header, int oldValue, int value) {
        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            // A counter going from 2 to 3 logs ":setResendPacketCounter: 2->3"; repeated calls
            // with the same value log nothing.
            stringBuilder
                    .append(header).append(":setResendPacketCounter: ").append(oldValue)
                    .append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetTimestampSender(String TAG, String header, int oldValue, int value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder
                    .append(header).append(":setTimestampSender: ")
                    .append(oldValue).append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetTimestampReplyto(String TAG, String header, int oldValue, int value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(":setTimestampReplyto: ")
                    .append(oldValue).append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSendWindowSize(String TAG, String header, int oldValue, int value, String condition) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            // The label comes from TcpSessionDebugHelperStrings rather than an inline literal, and
            // the reason follows the new value.
            stringBuilder.append(header).append(tcpSessionDebugHelperStrings.SET_WINDOW_SIZE).append(oldValue)
                    .append('-').append('>').append(value).append(" reason: ").append(condition);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSendWindowScale(String TAG, String header, int oldValue, int value, String condition) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(tcpSessionDebugHelperStrings.SET_WINDOW_SCALE)
                    .append(oldValue).append('-').append('>').append(value).append(" reason: ").append(condition);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetSynAckNumber(String TAG, String header, long oldValue, long value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(":setSynAckNumber: ").append(oldValue)
                    .append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logSetFinAckNumber(String TAG, String header, long oldValue, long value) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(":setFinAckNumber: ").append(oldValue)
                    .append('-').append('>').append(value);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void logLastDuration(String TAG, String header, long oldValue, long value, String condition) {

        if (oldValue != value) {
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            // Same change-only rule for the duration, with the caller's reason appended.
            stringBuilder.append(header).append(":setLastDuration: ")
                    .append(oldValue).append('-').append('>').append(value).append(" reason: ").append(condition);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void submitClosed(String TAG, String header, SocketDataWorker socketDataWorker) {
        // Logged on every call with no change check; the worker is appended through its string
        // form.
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(header).append(" Trying to read or write to a closed session: ")
                .append(socketDataWorker);
        Log.d(TAG, stringBuilder.toString());
    }

    @Override
    public void submitClosing(String TAG, String header, SocketDataWorker socketDataWorker) {
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(header).append(" Trying to write to a closing session: ")
                .append(socketDataWorker);
        Log.d(TAG, stringBuilder.toString());
    }

    @Override
    public void handlePacketStopReading(String TAG, String header) {
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(header).append(":handlePacket: ").append("handlePacketSinceStopReading - Stop reading");
        // Logged at warning level, unlike the debug-level messages elsewhere, with fixed text
        // after the header.
        Log.w(TAG, stringBuilder.toString());
    }

    @Override
    public void handlePacket(String TAG, String header, Packet packet, IPHeader ipHeader) {
        try {
            byte[] buffer = packet.getBuffer();
            // Builds a TCP header from the packet's buffer, its length and the IP header length.
            // The TCP fields are appended first and the IP fields after them.
            TCPHeader tcpHeader = TCPPacketFactory.getInstance().createTCPHeader(buffer, packet.length, ipHeader.getIPHeaderLength());

            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(header).append(":handlePacket: ");

            tcpHeader.appendAll(stringBuilder);
            ipHeader.appendAll(stringBuilder);

            Log.d(TAG, stringBuilder.toString());
        } catch (Exception e) {
            // Any failure while parsing or formatting is logged at error level and swallowed, so
            // this trace never throws back into packet handling.
            Log.e(TAG, "Exception", e);
        }
    }

    @Override
    public void forcedCloseTestZeroBytes(String TAG, Session session, boolean forcedClosedTest) {
        // Logs only while the caller runs the forced-close test; the message starts with the
        // session's string and has no header.
        if (forcedClosedTest) {
            StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder
                    .append(session).append(FORCED_CLOSED_TEST_ZERO_BYTES_TO_READ);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    @Override
    public void forcedCloseTestException(String TAG, Session session, boolean forcedClosedTest) {
        if (forcedClosedTest) {
            // Same as the zero-bytes variant, only with the expected-exception suffix.
            StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder
                    .append(session).append(FORCED_CLOSED_TEST_EXPECTED_EXCEPTION);
            Log.d(TAG, stringBuilder.toString());
        }
    }
}
