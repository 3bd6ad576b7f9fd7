/*
 * Sends one TDCP command status, or an acknowledgement only, as an HTTP POST to a server link and
 * passes the outcome to a response visitor. The start and startAck methods copy their arguments
 * into instance fields, validate them and queue a runnable on the shared thread pool; sendPost
 * then reads those fields on the pool thread. A second start call on the same instance before the
 * queued send runs replaces the values that send reads. Acknowledgement-only sends tie into
 * AckQueue: a success removes the queue entry it came from, and a first-attempt failure stores the
 * acknowledgement as JSON that startAck(JSONObject) can read back.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.utilities.CollectionLinks;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.TimeUtils;
import nielsen.metersdk.utilities.TokenUtil;

import org.json.JSONObject;

public class TdcpSendPost {

    private static final String LOG_TAG = "NMS:TdcpSendPost";

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final TokenUtil tokenUtil = TokenUtil.getInstance();
    private final TdcpFormatFactory tdcpFormatFactory = TdcpFormatFactory.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final CollectionLinks collectionLinks = CollectionLinks.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final AckQueue ackQueue = AckQueue.getInstance();
    private final ThreadPoolConnector threadPoolConnector = ThreadPoolConnector.getInstance();

    private final boolean DEBUG = false;
    private final boolean TESTING_ACK_QUEUE = false;
    private final String TESTING_ACK_QUEUE_MESSAGE = "Testing AckQueue";

    private final String START = "start - TdcpCommand: ";
    private final String START_ACK = "startAck - TdcpCommand: ";

    private final String SEND_POST_SUCCESS = "sendPost - POST command successful.";
    private final String SEND_POST_ERROR = "sendPost - Error! Received the response code %d from the URL %s.";
    private final String SEND_POST_INVALID_POST_DATA = "sendPost - Error! Unable to format POST message.";

    private final String REASON = "::sendPost - CommandType: ";

    private final String UNABLE_TO_SEND_POST = "UnableToSendPostServerIOException";


    private final String SEND_POST_DATA = "sendPost - data: ";

    private final String SEND_POST = "sendPost: type=";
    private final String SEND_POST_URI = "sendPost: uri=";
    private final String COMMAND_ID = ", command_id=";
    private final String METER_STATE = ", meter_state=";
    private final String STATUS_CODE = ", status_code=";
    private final String STATUS_MESSAGE = ", status_message=";

    private final String POST_DATA = "postdata";

    private Context m_Context = null;
    private String packageName = null;
    private Handler m_Handler = null;

    // The location of this ACK message, so we can remove it if it is ACKed.
    private String ackQueueName = null;
    /**
     * Command state written by start or startAck and read later by sendPost on the pool thread;
     * m_CommandId stays 0 until a start method sets it.
     */
    private TdcpCommand m_CommandType = null;
    private int m_CommandId = 0;
    private String m_MeterState = null;
    private String m_StatusCode = null;
    private String m_StatusMessage = null;

    // Determine if we are doing an ACK Only
    private boolean mAckOnly = false;

    /**
     * In start this is commandType.toString(); in startAck it is the raw "cmd" string, which
     * handleError writes back under "cmd" when it queues an acknowledgement.
     */
    private String commadTypeAsString;

    /**
     * Default visitor; both start paths replace it before queuing the runnable.
     */
    private TdcpResponseVisitor tdcpResponseVisitor = TdcpResponseVisitor.getInstance();

    /**
     * Chooses the response visitor from meter_state through the factory, then delegates to the
     * full overload.
     */
    public void start( final Context context, final String packageName, final Handler handler, final TdcpCommand commandType, final int commandId,
                       final String meter_state, final String status_code, final String status_message ) {

        TdcpResponseVisitorFactory tdcpResponseVisitorFactory = TdcpResponseVisitorFactory.getInstance();
        TdcpResponseVisitor        tdcpResponseVisitor        = tdcpResponseVisitorFactory.getVisitor( context, meter_state );

        start( context, packageName, handler, commandType, commandId, meter_state, status_code, status_message, tdcpResponseVisitor );
    }

    /**
     * commandType is dereferenced before the try block, so a null commandType throws out of this
     * method instead of being logged.
     */
    public void start(final Context context, final String packageName, final Handler handler, final TdcpCommand commandType, final int commandId,
                       final String meter_state, final String status_code, final String status_message, TdcpResponseVisitor tdcpResponseVisitor) {

        // Need this for "up stream" debug information

        commadTypeAsString = commandType.toString();

        FDL.d(LOG_TAG, "start - TdcpCommand: " + commadTypeAsString);

        // Clears acknowledgement state left by an earlier startAck on a reused instance, so this
        // send builds a full packet and is never queued or removed from AckQueue.
        ackQueueName = null;
        mAckOnly = false;

        m_Context = context;
        this.packageName = packageName;
        m_Handler = handler;
        m_CommandType = commandType;
        m_CommandId = commandId;
        m_MeterState = meter_state;
        m_StatusCode = status_code;
        m_StatusMessage = status_message;

        this.tdcpResponseVisitor = tdcpResponseVisitor;

        try {
            // On invalid input this only logs: nothing is posted and the visitor is not called.
            // packageName is not checked and may be null.
            if ((m_Context == null) || (m_Handler == null) || (m_MeterState == null) || (m_StatusCode == null) || (m_StatusMessage == null)) {
                FDL.e(LOG_TAG, "start: Error! Parameters not valid");
            }
            else {
                // sendPost runs later on a pool thread, not in the caller's thread.
                threadPoolConnector.processRunnable( runnable );

            }
        } catch (Exception e) {
            FDL.e(LOG_TAG, "start: Error! Unable to start POST thread, ", e);
        }
    }

    /**
     * Reads the same five keys that handleError writes. A missing key throws JSONException, and a
     * non-numeric id makes Integer.parseInt throw; both are caught and logged, and nothing is
     * sent.
     */
    public void startAck( final Context context, final Handler handler, final String ackQueueName, final JSONObject jObj ) {

        try {

            final String cmd = jObj.getString( "cmd" );

            final String id = jObj.getString( "id" );

            final TdcpCommand tdcpCommand = TdcpCommand.getInstance( cmd );
            final int tdcpId = Integer.parseInt( id );

            final String meter_state = jObj.getString( "meter_state" );
            final String status_code = jObj.getString( "status_code" );
            final String status_msg = jObj.getString( "status_msg" );

            startAck( context, handler, ackQueueName, tdcpCommand, cmd, tdcpId, meter_state, status_code, status_msg );

        } catch ( Exception e ) {
            FDL.e( LOG_TAG, "Exception", e );
        }
    }


    /**
     * Marks the send as acknowledgement-only. A non-null ackQueueName means this acknowledgement
     * is being resent from an AckQueue entry. packageName is not assigned here, so sendPost uses
     * whatever value the field already holds.
     */
    public void startAck( final Context context, final Handler handler, final String ackQueueName, final TdcpCommand commandType, final String cmd, final int id,
                          final String meter_state, final String status_code, final String status_msg ) {

        FDL.d(LOG_TAG, START_ACK + cmd);

        this.ackQueueName = ackQueueName;

        // Need this for "up stream" debug information
        commadTypeAsString = cmd;

        m_Context = context;
        m_Handler = handler;
        m_CommandType = commandType;
        m_CommandId = id;
        m_MeterState = meter_state;
        m_StatusCode = status_code;
        m_StatusMessage = status_msg;
        mAckOnly = true;

        TdcpResponseVisitorFactory tdcpResponseVisitorFactory = TdcpResponseVisitorFactory.getInstance();
        tdcpResponseVisitor = tdcpResponseVisitorFactory.getVisitor( context, meter_state );

        try {
            // Unlike start, a null commandType is caught by this check instead of throwing.
            if ((m_Context == null) || (m_Handler == null) || (m_CommandType == null) || (m_MeterState == null) || (m_StatusCode == null) || (m_StatusMessage == null)) {
                FDL.e(LOG_TAG, "start: Error! Parameters not valid");
            }
            else {
                threadPoolConnector.processRunnable( runnable );
            }
        } catch (Exception e) {
            FDL.e(LOG_TAG, "start: Error! Unable to start POST thread, ", e);
        }
    }

    /**
     * Catches every Exception so failures are only logged and never reach the pool thread.
     */
    private final Runnable runnable = new Runnable() {

        public void run() {

            try {
                FDL.d( LOG_TAG, "onStart" );
                sendPost();
            } catch ( Exception e ) {
                FDL.e( LOG_TAG, "Exception", e );
            }
            FDL.d( LOG_TAG, "onStop" );
        }

    };

    private void sendPost() {

        // Stays true on every path except a 200 response whose body was handled; the visitor
        // receives it at the end.
        Boolean shouldBeAcked = true;

        final StringBuilder logMessage = new StringBuilder();

        logMessage.append(SEND_POST);
        logMessage.append(commadTypeAsString);
        logMessage.append(COMMAND_ID);
        logMessage.append(m_CommandId);
        logMessage.append( METER_STATE );
        logMessage.append( m_MeterState );
        logMessage.append( STATUS_CODE );
        logMessage.append( m_StatusCode );
        logMessage.append( STATUS_MESSAGE );
        logMessage.append( m_StatusMessage );

        FDL.d(LOG_TAG, logMessage.toString());

        HttpURLConnection con = null;
        // Stays 0 when no response code was read, for example after a failed host lookup or an
        // exception thrown before getResponseCode, so the visitor sees 0.
        int responce = 0;
        String theData = null;
        String url = null;
        try {

            final LinkUtils linkUtils = LinkUtils.getInstance();
            url = linkUtils.selectLink(m_Context, "server_post_links", true);

            logMessage.delete( 0, logMessage.length());
            logMessage.append(SEND_POST_URI);
            logMessage.append(url);
            FDL.d(LOG_TAG, logMessage.toString());

            final URL obj = new URL(url);

            // On a failed lookup nothing is posted and handleError is not called, so an
            // acknowledgement-only send is not queued here; the visitor still runs with response
            // 0.
            final InetAddress hostipAddress = networkUtil.lookupHost( obj );
            if (hostipAddress == null) {
                FDL.e(LOG_TAG, "sendPost: Error! Host not found using getByName()");
            } else {
                FDL.d( LOG_TAG, "sendPost: Found server " + hostipAddress );

                // Used only by the full post packet; the acknowledgement packet leaves it and the
                // meter state out.
                final String accessingStuffStr = permissionsUtility.getUsageAccessString( m_Context );

                if ( mAckOnly ) {
                    theData = tdcpFormatFactory.getTdcpSendPost().createAckPacket(LOG_TAG, m_Context, packageName, m_CommandType, m_CommandId, m_StatusCode, m_StatusMessage );
                } else {
                    theData = tdcpFormatFactory.getTdcpSendPost().createPostPacket(LOG_TAG, m_Context, packageName, m_CommandType, m_CommandId, m_MeterState, m_StatusCode, m_StatusMessage, accessingStuffStr);
                }

                // A null packet is only logged, without handleError, so it is not queued.
                if (theData != null) {

                    logMessage.delete( 0, logMessage.length());

                    final String accessToken = tokenUtil.getAccessTokenStringThrowOnNull( m_Context );

                    // Execute HTTP Post Request
                    con = (HttpURLConnection) obj.openConnection();
                    //add reuqest header

                    con.setReadTimeout( 60000 );
                    // Both connect and read wait up to 60000 ms, that is 60 seconds each.
                    con.setConnectTimeout( 60000 );
                    con.setRequestMethod( "POST" );
                    con.setDoInput( true );
                    con.setDoOutput( true );
                    con.setUseCaches( false );

                    // Headers must be added before getOutputStream, because HttpURLConnection
                    // rejects request properties once it has connected.
                    networkUtil.addSecureHeaderInfo( m_Context, con, accessToken );

                    networkUtil.addDeviceInfoHeaders(m_Context, con);

                    networkUtil.logRequestHeaders( con );

                    // The body is written as UTF-8; the writer is closed in finally even if the
                    // write fails.
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                    try {
                        writer.write(theData, 0, theData.length());
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                    os.close();
                    // getOutputStream has already connected, so this connect call has no further
                    // effect.
                    con.connect();

                    responce = con.getResponseCode();
                    // Only exactly 200 counts as success; any other code, including 201 or 204,
                    // goes to handleError.
                    if ( responce == 200 ) {
                        FDL.d(LOG_TAG, SEND_POST_SUCCESS );
                        // The queue entry is removed before the body is read, so if parsing the
                        // body throws, the entry is already gone and handleError does not re-add
                        // it, because ackQueueName is set.
                        handleSuccess();

                        BufferedInputStream responseStream = new BufferedInputStream(con.getInputStream());

                        int queueSize;
                        try {
                            // The returned queue size goes to the handler as arg1 of a
                            // PB_CMD_QUEUE_SIZE message.
                            queueSize = tdcpFormatFactory.getTdcpSendPost().handleInputStream( responseStream );
                        } finally {
                            responseStream.close();
                        }

                        Message msg = Message.obtain(m_Handler, MeterSdkMessageType.PB_CMD_QUEUE_SIZE.getValue(), queueSize, 0);
                        m_Handler.sendMessage(msg);
                        shouldBeAcked = false;
                    } else {
                        FDL.e(LOG_TAG, String.format( SEND_POST_ERROR, responce, url ));
                        handleError();
                    }
                    con.disconnect();

                } else {
                    FDL.e(LOG_TAG, SEND_POST_INVALID_POST_DATA);
                }
            }
        } catch (IOException ex) {
            // Reached for I/O failures from URL parsing through reading the response. The crash
            // report gets the command type, the URL, the payload, which may still be null, and the
            // response code read so far.
            crashlyticsUtil.e( LOG_TAG, "IOException", ex);

            // This seems like enough data
            logMessage.delete( 0, logMessage.length());
            logMessage.append(REASON);

            // When m_CommandType is null, the null field is appended, which adds the text "null".
            if ( m_CommandType != null ) {
                logMessage.append(commadTypeAsString);
            } else {
                logMessage.append(m_CommandType);
            }

            final String debugMessage = logMessage.toString();

            FDL.e(LOG_TAG, UNABLE_TO_SEND_POST, ex);

            logMessage.delete( 0, logMessage.length());

            logMessage.append( url );
            logMessage.append( " " );
            logMessage.append( POST_DATA );
            logMessage.append( ":" );
            logMessage.append( " " );
            logMessage.append( theData );

            crashlyticsUtil.log( m_Context, LOG_TAG, UNABLE_TO_SEND_POST, null, m_CommandId, debugMessage, logMessage.toString(), responce, PlvResponses.getInstance(),  ex );

            handleError();
        } catch (Exception e) {
            // Other exceptions, such as runtime errors from the helpers, are only logged before
            // the same error handling runs.
            FDL.e( LOG_TAG, "Exception", e );

            handleError();
        } finally {
            if ( con != null ) {
                con.disconnect();
            }
        }

        // Runs after every path that finishes the try block, including host-not-found and
        // null-packet paths, with the last response code and acked flag.
        tdcpResponseVisitor.visit( m_Context, m_Handler, m_MeterState, m_CommandType, m_CommandId, responce, shouldBeAcked );
    }

    /**
     * Removes the entry only when this send came from AckQueue; a send started through start has
     * ackQueueName null, so nothing is removed.
     */
    public void handleSuccess() {

        if ( ackQueueName != null ) {
            ackQueue.remove( m_Context, ackQueueName );
        }
    }

    /**
     * Queues only first-attempt acknowledgements. Full posts are never queued, and a queued
     * acknowledgement that fails again is not added a second time: its existing entry stays
     * because handleSuccess did not remove it.
     */
    public void handleError() {

        try {
            if ( ( ackQueueName == null ) && mAckOnly ) {

                final JSONObject jThing = new JSONObject();

                // The keys match what startAck(JSONObject) reads, so a later resend can rebuild
                // the same acknowledgement; id is stored as an int.
                jThing.put("cmd", commadTypeAsString);
                jThing.put("id", m_CommandId);
                jThing.put("meter_state", m_MeterState);
                jThing.put("status_code", m_StatusCode);
                jThing.put("status_msg", m_StatusMessage);

                ackQueue.add( m_Context, jThing );
            }

        } catch ( Exception e ) {
            FDL.e( LOG_TAG, "Exception", e );
        }
    }
}
