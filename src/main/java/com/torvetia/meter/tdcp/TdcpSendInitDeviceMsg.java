/*
 * Sends a device initialization request to a server address chosen from a link list and reports
 * the outcome to an Android Handler. start or startWithId stores the context, handler, panelist
 * id, token and package name in fields, builds the request URI from the selected link plus a
 * generated packet, and queues a single shared Runnable on a thread pool. On that worker thread
 * sendGetRequest opens the connection, sends the data and reads the body through
 * processResponseHandling. It then passes a readable body to a command processor, or else posts an
 * ACK_INIT_MSG message carrying the timing and a status code.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.tdcp.aws.TdcpCmdProcessorVisitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.utilities.CollectionLinks;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.GenericResponsesUtil;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.TimeUtils;
import nielsen.metersdk.utilities.TokenUtil;

public class TdcpSendInitDeviceMsg {
    private final static String LOG_TAG = "OMA:"+ TdcpSendInitDeviceMsg.class.getSimpleName();
    private final CrashlyticsUtil crashlyticsUtil;
    private final TokenUtil tokenUtil;
    /**
     * The m_ fields are written by start or startWithId on the caller's thread and read later by
     * the queued Runnable, so the request uses whatever values they hold when the worker actually
     * runs.
     */
    private Context m_Context;
    private Handler m_Handler;
    private String m_UriString;
    private String m_Username;
    private final TdcpFormatFactory tdcpFormatFactory;
    private final NetworkUtil networkUtil;
    private final PlvResponses plvResponses;
    private final TimeUtils timeUtils;
    private final MeterSdkNames tdcpNames;
    private final CollectionLinks collectionLinks;
    private final GenericResponsesUtil genericResponsesUtil;
    private final ThreadPoolConnector threadPoolConnector;

    private final String START = "start";
    private final String START_WITH_ID = "startWithId - panelistId: ";
    private final String SEND_GET_REQUEST_URI = "sendGetRequest: URI=";
    private final String START_ERROR = "start: Error! init_uri is null";
    private final String START_EXCEPTION = "start: Error! Unable to start GET thread, ";
    private final String SEND_GET_REQUEST_ADDRESS_NULL = "sendGetRequest: Error! Host not found using getByName()";
    private final String SEND_GET_REQUEST_ADDRESS_FOUND = "sendGetRequest: Found server ";
    private final String SEND_GET_REQUEST_PLV_ERROR = "sendGetRequest: Error! There was an exception during PLV, ";
    private final String PROCESS_RESPONSE_HANDLING = "processResponseHandling";
    private final String PROCESS_RESPONSE_HANDLING_ERROR = "processResponseHandling: Error! Received response code ";
    private final String PROCESS_RESPONSE_HANDLING_INIT = "processResponseHandling: Initialization Message successful";
    private final String PROCESS_RESPONSE_HANDLING_BODY = "processResponseHandling: Received response body: ";
    private final String PROCESS_RESPONSE_HANDLING_EXCEPTION = "processResponseHandling: Error! There was an exception during extracting info, ";
    private final String START_WITH_ID_ERROR = "startWithId: Error! Parameters not valid";
    private final String START_WITH_ID_EXCEPTION = "startWithId: Error! Unable to start GET thread, ";
    private final String INVALID_RESPONSE_BODY = "invalid response body";
    private final String SEND_DATA_JWT_TOKEN_WAS_NULL = "sendData - jwt_token was null";
    private final String SEND_DATA_JWT_TOKEN_WAS_EMPTY = "sendData - jwt_token was empty";

    private String m_JwtToken = null;
    /**
     * Used as both the connect and the read timeout in milliseconds, so each phase may wait up to
     * 30 seconds.
     */
    private final int HTTP_TIMEOUT_HALF;
    private String packageName = null;

    /**
     * Every collaborator is taken from a shared getInstance() accessor; the timeout is fixed here
     * and never changed.
     */
    public TdcpSendInitDeviceMsg() {
        crashlyticsUtil = CrashlyticsUtil.getInstance();
        tokenUtil = TokenUtil.getInstance();
        tdcpFormatFactory = TdcpFormatFactory.getInstance();
        networkUtil = NetworkUtil.getInstance();
        plvResponses = PlvResponses.getInstance();
        timeUtils = TimeUtils.getInstance();
        tdcpNames = MeterSdkNames.getInstance();
        collectionLinks = CollectionLinks.getInstance();
        genericResponsesUtil = GenericResponsesUtil.getInstance();
        threadPoolConnector = ThreadPoolConnector.getInstance();
        HTTP_TIMEOUT_HALF = 30000;
    }

    /**
     * Nothing happens unless both context and handler are non-null, because the handler is where
     * every result is posted.
     */
    public void start(Context _context, Handler _handler, String pkg_name, String _panelistId, String _jwt_token) {
        FDL.d(LOG_TAG, START);
        m_Context = _context;
        m_Handler = _handler;

        if (m_Context != null && m_Handler != null) {
            try {
                // selectLink returns null when no address is available, and that case is reported
                // through fail(0) instead of a request.
                String init_uri = LinkUtils.getInstance().selectLink(m_Context, "init_msg_plv_post_links", true);
                if (init_uri != null) {
                    // The query or path produced by createInitPacket is appended directly to the
                    // chosen link, so the link must already end where the packet can follow.
                    init_uri += tdcpFormatFactory.getTdcpSendInitDeviceMsg().createInitPacket(m_Context, _panelistId);
                    m_UriString = init_uri;
                    m_Username = _panelistId;
                    m_JwtToken = _jwt_token;
                    packageName = pkg_name;
                    // The fields above must be set before this call, because the Runnable reads
                    // them rather than receiving arguments.
                    threadPoolConnector.processRunnable(runnable);
                }
                else {
                    FDL.e(LOG_TAG, START_ERROR, new Exception());
                    // Username and token are stored only so that fail can put them in the message
                    // bundle.
                    m_Username = _panelistId;
                    m_JwtToken = _jwt_token;
                    fail(0);
                }
            }
            catch (Exception e) {
                // An exception here is logged only; no message reaches the handler, so the caller
                // gets no result in this path.
                FDL.e(LOG_TAG, START_EXCEPTION, e);
            }
        }
    }

    /**
     * Same flow as start, except the packet comes from createSecondInitPacket.
     */
    public void startWithId(Context _context, Handler _handler, String pkg_name, String _panelistId, String _jwt_token) {
        FDL.d(LOG_TAG, START_WITH_ID + _panelistId);
        m_Context = _context;
        m_Handler = _handler;

        if (m_Context != null && m_Handler != null) {
            try {
                String init_uri = LinkUtils.getInstance().selectLink(m_Context, "init_msg_plv_post_links", true);
                if (init_uri != null) {
                    init_uri += tdcpFormatFactory.getTdcpSendInitDeviceMsg().createSecondInitPacket(m_Context, _panelistId);
                    m_UriString = init_uri;
                    m_Username = _panelistId;
                    m_JwtToken = _jwt_token;
                    packageName = pkg_name;
                    threadPoolConnector.processRunnable(runnable);
                }
                else {
                    FDL.e(LOG_TAG, START_WITH_ID_ERROR);
                    m_Username = _panelistId;
                    m_JwtToken = _jwt_token;
                    fail (0);
                }
            }
            catch (Exception e) {
                FDL.e(LOG_TAG, START_WITH_ID_EXCEPTION, e);
            }
        }
    }

    /**
     * Posts ACK_INIT_MSG with arg1 as the elapsed time, arg2 fixed at -1, and a bundle holding the
     * username and JWT token, so the receiver can tell this failure apart from one that carries an
     * HTTP or negative status code.
     */
    private void fail (int resTime) {
        Bundle bundle = new Bundle();
        bundle.putString("username", m_Username);
        bundle.putString("jwt_token", m_JwtToken);
        m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), resTime,-1, bundle));
    }

    /**
     * start_ms is the moment the Runnable began; it is used for the reported time whenever the
     * result is a failure, while the processor receives only the time spent sending.
     */
    private void sendGetRequest(long start_ms) throws Exception {
        HttpURLConnection urlConnection = null;
        long send_start_ms = 0, send_end_ms = 0;
        String PLV_URI = m_UriString;
        // The masked form is used only for logging and crash reports, and the unmasked m_UriString
        // is what gets connected.
        PLV_URI = tdcpFormatFactory.getTdcpSendInitDeviceMsg().getMaskedUri(PLV_URI);
        FDL.d(LOG_TAG, SEND_GET_REQUEST_URI + PLV_URI);
        int respCode = 0;
        String responseInfo = null;

        try {
            URL url = new URL(m_UriString);
            //Resolve the host first and give up early if it is not found.
            InetAddress host_addr = networkUtil.lookupHost(url);
            // When the lookup returns null, no connection is made and respCode stays 0;
            // responseInfo is null too, so the tail below posts ACK_INIT_MSG with arg2 = 0.
            if (host_addr != null) {
                FDL.d(LOG_TAG, SEND_GET_REQUEST_ADDRESS_FOUND + host_addr);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(HTTP_TIMEOUT_HALF);
                urlConnection.setConnectTimeout(HTTP_TIMEOUT_HALF);

                // The factory's config is applied before the generic flags and the token, so it
                // decides the method and request headers.
                tdcpFormatFactory.getTdcpSendInitDeviceMsg().config(urlConnection);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                // A null or empty token only produces a warning; addToken is still called with it.
                if (m_JwtToken == null) {
                    FDL.w(LOG_TAG, SEND_DATA_JWT_TOKEN_WAS_NULL);
                }
                else if (m_JwtToken.isEmpty()) {
                    FDL.w(LOG_TAG, SEND_DATA_JWT_TOKEN_WAS_EMPTY);
                }
                // The token is added here and the request headers are logged after it, so the log
                // shows the final header set.
                networkUtil.addToken(m_Context, urlConnection, m_JwtToken);
                networkUtil.logRequestHeaders(urlConnection);

                // start ms.
                send_start_ms = System.currentTimeMillis();
                //Send the data...
                tdcpFormatFactory.getTdcpSendInitDeviceMsg().sendData(urlConnection, m_Context, packageName, m_Username);
                //Check the response code...
                respCode = urlConnection.getResponseCode();

                // end ms.
                send_end_ms = System.currentTimeMillis();

                // The body is read before the headers are logged and the token is taken, and the
                // HTTP code decides whether the body comes from the error stream or the input
                // stream.
                responseInfo = processResponseHandling(respCode, urlConnection);

                // display response headers
                networkUtil.logResponseHeaders(urlConnection);

                // The server may return a new access token in this response header, and it is
                // stored with Long.MAX_VALUE as the third argument.
                String token = urlConnection.getHeaderField("x-odm-authorization-token");
                if (token != null) {
                    tokenUtil.setAccessToken(m_Context, token, Long.MAX_VALUE);
                }else {
                    // A missing token is logged as an error only when
                    // tokenUtil.isTokenInPlvResponse is set; otherwise it is logged at debug
                    // level.
                    if (tokenUtil.isTokenInPlvResponse){
                        FDL.e(LOG_TAG, "accessToken was null", new Exception());
                        networkUtil.logResponseHeadersOnError(urlConnection);
                    }
                    else{
                        FDL.d(LOG_TAG, "accessToken was null");
                    }
                }

                urlConnection.disconnect();
            }
            else {
                FDL.d(LOG_TAG, SEND_GET_REQUEST_ADDRESS_NULL);
            }
        }
        catch (MalformedURLException malformed_e) {
            // Each failure class maps to its own negative code so the handler can tell them apart:
            // -104 for a malformed URL, -103 for a protocol error, -101 or -102 for I/O, and -100
            // for anything else.
            respCode = -104;
            FDL.e(LOG_TAG, "MalformedURLException", malformed_e);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitMalformedURLException", m_Username, -1, "::"+"sendGetRequest", PLV_URI, respCode, plvResponses, malformed_e);
        }
        catch (ProtocolException pe) {
            respCode = -103;
            FDL.e(LOG_TAG, "ProtocolException", pe);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitProtocolException", m_Username, -1, "::"+"sendGetRequest", PLV_URI, respCode, plvResponses, pe);
        }
        catch (IOException ioe) {
            FDL.e(LOG_TAG, "IOException", ioe);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitIOException", m_Username, -1, "::"+"sendGetRequest", PLV_URI, respCode, plvResponses, ioe);

            // The server may still have sent a response worth reading
            if(urlConnection != null){
                // After an IOException the connection may still report a status and an error body,
                // so they are read again; if that also throws, -102 is used.
                try {
                    respCode = urlConnection.getResponseCode();
                    responseInfo = processResponseHandling(respCode, urlConnection);
                    urlConnection.disconnect();
                }catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", ioe);
                    crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitIOException2", m_Username, -1, "::"+"sendGetRequest", PLV_URI, respCode, plvResponses, ioe);

                    respCode = -102;
                }
            }
            // An IOException that left no HTTP status, for example one raised before a response
            // arrived, is reported as -101.
            if (respCode == 0) {
                respCode = -101;
            }
        }
        catch (Exception e) {
            FDL.e(LOG_TAG, SEND_GET_REQUEST_PLV_ERROR, e);
            respCode = -100;
        }
        // Example: if sending started at 1000 ms and the response code arrived at 1350 ms, resTime
        // is 350; if no send took place, both stamps are 0 and resTime is 0.
        int resTime = (int) (send_end_ms - send_start_ms);

        boolean doNotFailOnError = false;
        if (responseInfo != null) {
            TdcpCmdProcessorVisitor processor = new TdcpCmdProcessorVisitor(m_Username, null, null, null, m_Handler, resTime, respCode);
            // The processor receives the username, handler, send time and status code and may
            // report the result itself; a true return means it did so, and nothing more is posted
            // here.
            doNotFailOnError = TdcpFormatFactory.getInstance().getTdcpSendInit().processPlvResponse(m_Context, processor, responseInfo);
        }
        if (!doNotFailOnError) {
            // Any non-200 status, including 0 and the negative codes, is posted with that code in
            // arg2 and the full time since start_ms in arg1.
            if (respCode != 200) {
                resTime = (int) (System.currentTimeMillis() - start_ms);
                Bundle bundle = new Bundle();
                bundle.putString("username", m_Username);
                bundle.putString("jwt_token", m_JwtToken);
                m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), resTime, respCode, bundle));
            }
            else {
                // A 200 response whose body was missing or not accepted by the processor is
                // treated as a failure and reported through fail, which sets arg2 to -1.
                FDL.e(LOG_TAG, "Exception", new Exception(INVALID_RESPONSE_BODY));
                resTime = (int) (System.currentTimeMillis() - start_ms);
                fail(resTime);
            }
        }
    }

    /**
     * Process the Response handling for PLV message.
     *
     * @param respCode The response code received.  200 is successful,
     * anything else is a failure.
     * @param urlConnection The connection to read the response body from.
     * @return the response body, or null if it could not be read.
     */
    private String processResponseHandling( int respCode, HttpURLConnection urlConnection) {
        // Returns the whole body as a string, or null if reading threw an IOException; the
        // respCode argument only chooses which stream to read.
        FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING);
        String responseInfo = null;

        try {
            InputStream inputStream;
            // For non-200 codes the body comes from getErrorStream, since getInputStream throws on
            // error statuses.
            if (respCode != 200) {
                FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_ERROR + respCode);
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            }
            else {
                FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_INIT);
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            }
            byte responseBuffer[] = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            // The loop reads in 1024-byte chunks until read returns -1 at end of stream, building
            // the full body in memory.
            while ((n = inputStream.read(responseBuffer)) > 0) {
                out.write(responseBuffer, 0, n);
            }
            // Converted with the platform default charset.
            responseInfo = out.toString();
            FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_BODY + responseInfo);
            return responseInfo;
        }
        catch (IOException e) {
            FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_EXCEPTION, e);
            return responseInfo;
        }
    }

    /**
     * One Runnable instance is created per object and reused for every start or startWithId call,
     * so overlapping calls share the same fields.
     */
    private final Runnable runnable = new Runnable() {
        private final String LOG_TAG = TdcpSendInitDeviceMsg.LOG_TAG + "::" + "SendInitMessageRunnable";

        @Override
        public void run() {
            // The start time is taken before any network work, so the time reported on failure
            // includes the host lookup and the connection setup.
            long start_ms = System.currentTimeMillis();
            try {
                FDL.d(LOG_TAG, "onStart");
                sendGetRequest(start_ms);
            }
            catch (Exception e) {
                // Any exception thrown out of sendGetRequest still produces a handler message
                // through fail, with the elapsed time since start_ms.
                FDL.e(LOG_TAG, "Exception", e);
                long end_ms = System.currentTimeMillis();
                int resTime = (int) (end_ms - start_ms);
                fail(resTime);
            }
            FDL.d(LOG_TAG, "onStop");
        }
    };
}
