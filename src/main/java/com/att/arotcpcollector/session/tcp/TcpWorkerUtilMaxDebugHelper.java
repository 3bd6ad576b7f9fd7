/*
 * Verbose logging for the TCP worker's debug hooks: each override either writes a Log.w warning
 * built in a StringBuilder or resets per-session logging markers on TcpSession. Read and write
 * checks follow a sequence of calls. First doNotReadStart or doNotWriteStart opens the text, then
 * doNotRead or doNotWrite appends one index per call, and finally logReadResult or logWriteResult
 * puts the session's message in front and logs it. Builders come from the caller or from
 * ThreadCache. waitedALongTime also closes the session's connection after logging.
 */
package com.att.arotcpcollector.session.tcp;

import android.util.Log;

import com.att.arotcpcollector.session.tcp.state.TcpStateCloseWait;
import com.att.arotcpcollector.session.tcp.state.TcpStateClosed;
import com.att.arotcpcollector.session.tcp.state.TcpStateClosing;
import com.att.arotcpcollector.session.tcp.state.TcpStateFinWait1;
import com.solderia.att.arocollector.session.SessionKeyWithDestinationNetworkPart;

import java.util.ArrayList;

import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class TcpWorkerUtilMaxDebugHelper extends TcpWorkerUtilDebugHelperBase {
    /**
     * Message suffixes that follow the session's text in each warning line.
     */
    private final String DO_NOT_TRY_TO_READ_IN_STATE = " Do not try to read in state: ";
    private final String DO_NOT_TRY_TO_WRITE_IN_STATE = " Do not try to write in state: ";
    private final String RESUME_WRITING_FROM_PEER_SESSION = " Do not try to - Resume Writing";
	private final String RESUME_READING_FROM_PEER_SESSION = " Do not try to - Resume Reading";
    private final String DO_NOT_READ_SINCE = " Do not try to read since 0 read/write in a long while";
	public final String DO_NOT_TRY_TO_READ_WHEN_LAST_READ_WAS_ERROR = " Do not try to read when last read was -1";
	private final String DO_NOT_TRY_TO_WRITE = " isPeerSessionWriteable - Do not try to write: ";
	private final String DO_NOT_TRY_TO_READ = " isPeerSessionReadable - Do not try to read ";
    private final String MOST_LIKELY_STALLING_MORE_CONNECTIONS_FROM_CLIENT = "isAlreadyConnectedToDestinationX - Most likely Stalling connections from client";
    private final String SESSION_CONNECTED_FIRST_PROCESSING = "Connected first continue reading";
    private final String SESSION_CONNECTED_FIRST = "Connected first";
    private final String SESSION_CONNECTED_AND_FINISHING_PROCESSING = "Connected and seems mainly done.  So we will allow simultaneous reading from the same destination";
    private final String SKIPPED_WITHOUT_OTHER_SESSIONS = "Skipped packet specific processing for possible Peer Session without other Peer Sessions";
    private final String SKIPPED_OTHER = "No packet specific processing for Peer Sessions";

    /**
     * Supplies the COMMA separator placed after each appended index.
     */
    private final CommonSeps commonSeps = CommonSeps.getInstance();



    @Override
    public void initWrite(TcpSession session) {
        // Integer.MIN_VALUE differs from -1, so logWriteResult prints the collected list and not
        // the resume text.
        session.loggedDoNotWrite = Integer.MIN_VALUE;
    }

    @Override
    public void skippedWithoutOtherPeerSessions(String TAG, TcpSession session, StringBuilder sb) {
        // The builder is cleared first, so text the caller built earlier does not end up in this
        // line.
        sb.delete(0, sb.length());
        sb.append(session.getSessionName());
        sb.append(SKIPPED_WITHOUT_OTHER_SESSIONS);
        Log.w(TAG, sb.toString());
    }

    @Override
    public void skippedPacketSpecificProcessing(String TAG, TcpSession session, StringBuilder sb) {
        // Resets the session's delayed-logging flag as part of logging this skip.
        session.loggedDelayed = false;
        sb.delete(0, sb.length());
        sb.append(session.getSessionName());
        sb.append(SKIPPED_OTHER);
        Log.w(TAG, sb.toString());
    }

    @Override
    public void doneWritingClosed(String TAG, TcpSession session) {
        // The builder from ThreadCache may still hold earlier text, so it is cleared before the
        // session, suffix and Closed state name are appended; the next three methods follow the
        // same pattern for their own states.
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_WRITE_IN_STATE)
                .append(TcpStateClosed.getInstance().getState()).toString());
    }

    @Override
    public void doneWritingClosing(String TAG, TcpSession session) {
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_WRITE_IN_STATE)
                .append(TcpStateClosing.getInstance().getState()).toString());
    }

    @Override
    public void doneWritingCloseWait(String TAG, TcpSession session) {
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_WRITE_IN_STATE)
                .append(TcpStateCloseWait.getInstance().getState()).toString());
    }

    @Override
    public void doneWritingFinWait1(String TAG, TcpSession session) {
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_WRITE_IN_STATE)
                .append(TcpStateFinWait1.getInstance().getState()).toString());
    }

    @Override
    public void initRead( TcpSession session) {
        // All three sentinels differ from -1, so logReadResult treats the session as still blocked
        // and prints the collected text.
        session.loggedDoNotRead = Integer.MIN_VALUE;
        session.loggedDoNotReadDelta = Long.MIN_VALUE;
        session.loggedDelayed = false;
    }

    @Override
    public void doNotWriteStart(StringBuilder sb) {
        // Opens a write-block message; doNotWrite calls then append to the same builder without
        // clearing it.
        sb.append(DO_NOT_TRY_TO_WRITE);
    }

    @Override
    public void doNotWrite(String TAG, int i, StringBuilder sb) {
        // Calls with 2 and then 5 leave the text 2, COMMA, 5, COMMA after the opening text.
        sb.append(i);
        sb.append(commonSeps.COMMA);
    }

    @Override
    public void logWriteResult(String TAG, TcpSession session, StringBuilder sb) {
        // The list is captured before getMessage(sb) runs and before the builder is cleared, so it
        // survives both. A loggedDoNotWrite of -1 replaces the list with the resume-writing text.
        String message = session.loggedDoNotWrite != -1 ? sb.toString() : RESUME_WRITING_FROM_PEER_SESSION;
        String message2 = session.getMessage(sb);
        sb.delete(0, sb.length());
        sb.append(message2);
        sb.append(message);
        Log.w(TAG, sb.toString());
    }

    @Override
    public void doneReadingConnectionClosed(String TAG, TcpSession session) {
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_READ_IN_STATE)
                .append(TcpStateClosed.getInstance().getState()).toString());
    }

    @Override
    public void doneReadingCloseWait(String TAG, TcpSession session) {
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_READ_IN_STATE)
                .append(TcpStateCloseWait.getInstance().getState()).toString());

    }

    @Override
    public void doneReadingLastReadNegativeOne(String TAG, TcpSession session) {
        StringBuilder sb = ThreadCache.getInstance().getThreadSession().stringBuilder;
        sb.delete(0, sb.length());
        Log.w(TAG, sb.append(session).append(DO_NOT_TRY_TO_READ_WHEN_LAST_READ_WAS_ERROR).toString());
    }

    @Override
    public void waitedALongTime(String TAG, TcpSession session, StringBuilder sb) {
        sb.delete(0, sb.length());
        sb.append(session);
        sb.append(DO_NOT_READ_SINCE);
        Log.w(TAG, sb.toString());
        // Logging comes first so the line shows the session before closeConnection changes it.
        session.closeConnection();
    }

    @Override
    public void slowReading(String TAG, StringBuilder sb) {
        // Appends without clearing, so the marker lands inside whatever read message the caller is
        // building.
        sb.append(" Slow read, ");
    }


    @Override
    public void doNotReadStart(StringBuilder sb) {
        sb.append(DO_NOT_TRY_TO_READ);
    }

    @Override
    public void doNotRead(String TAG, int i, long delta, StringBuilder sb) {
        // With i=3 and delta=120, this appends 3, then " delta: 120", then COMMA.
        sb.append(i);
        sb.append(" delta: ");
        sb.append(delta);
        sb.append(commonSeps.COMMA);
    }

    @Override
    public void doNotRead(String TAG, int i, StringBuilder sb) {
        sb.append(i);
        sb.append(commonSeps.COMMA);
    }

    @Override
    public void logReadResult(String TAG, TcpSession session, String message, StringBuilder sb) {
        // The caller's message is logged as its own line before the combined line below.
        Log.w(TAG, message);

        // Same capture-then-clear order as logWriteResult, keyed on loggedDoNotRead. A value of -1
        // logs the resume-reading text in place of the list.
        String message2 = session.loggedDoNotRead != -1 ? sb.toString() : RESUME_READING_FROM_PEER_SESSION;
        String message3 = session.getMessage(sb);
        sb.delete(0, sb.length());
        sb.append(message3);
        sb.append(message2);
        Log.w(TAG, sb.toString());
    }

    @Override
    public void hasPeerSessionWithReadConflict(String TAG, TcpSession session, StringBuilder sb){
        sb.delete(0, sb.length());
        sb.append(session);
        sb.append(MOST_LIKELY_STALLING_MORE_CONNECTIONS_FROM_CLIENT);
        Log.w(TAG, sb.toString());
    }


    // Recently reported destinations, so each one is only logged once
    private final ArrayList<SessionKeyWithDestinationNetworkPart> destinationList = new ArrayList<>();

    @Override
    public String hasPeerSessionWithReadConflictCheck(String TAG, TcpSession session,int i, StringBuilder stringBuilder){
        // The text is captured first because hasPeerSessionWithReadConflict clears and overwrites
        // the same builder; the caller gets back the text as it was on entry.
        String message = stringBuilder.toString();
        // Logs only when i exceeds 5 and this destination key has not been reported. For example,
        // i=6 with a new key adds it and logs, while a second i=6 for the same key stays silent.
        if (i > 5 && !destinationList.contains(session.sessionKeyWithDestinationNetworkPart)) {
            destinationList.add(session.sessionKeyWithDestinationNetworkPart);
            // Adding a 31st key drops the oldest, so the list holds at most 30 keys. A dropped key
            // can be logged again later.
            if (destinationList.size() > 30) {
                destinationList.remove(0);
            }
            hasPeerSessionWithReadConflict(TAG, session, stringBuilder);
        }
        return message;
    }

    @Override
    public void hasPeerSessionWithReadConflictFirstConnectionWithoutPossibleConflicts(String TAG, TcpSession session, StringBuilder sb){
        // Logged when the session is the first connection and nothing else may conflict with its
        // reads.
        sb.delete(0, sb.length());
        sb.append(session);
        sb.append(SESSION_CONNECTED_FIRST_PROCESSING);
        Log.w(TAG, sb.toString());
    }

    @Override
    public void hasPeerSessionWithReadConflictFirstConnectionWithPossibleConflicts(String TAG, TcpSession session, StringBuilder sb){
        // Logged when the session connected first but other sessions may still conflict.
        sb.delete(0, sb.length());
        sb.append(session);
        sb.append(SESSION_CONNECTED_FIRST);
        Log.w(TAG, sb.toString());
    }

    @Override
    public void hasPeerSessionWithReadConflictMultiRead(String TAG, TcpSession session, int i, StringBuilder sb){
        // i is not used; the line notes that reads to the same destination may run at the same
        // time.
        sb.delete(0, sb.length());
        sb.append(session);
        sb.append(SESSION_CONNECTED_AND_FINISHING_PROCESSING);
        Log.w(TAG, sb.toString());
    }
}
