/*
 * Sends an initialization request to a server address picked from the "init_msg_post_links" list
 * and reports failures to a caller-supplied Handler. start or startWithId stores the context,
 * handler and credentials in fields, builds the request URI from the link plus a packet from the
 * format factory, and hands the shared runnable to the thread pool. On a pool thread,
 * sendGetRequest resolves the host, sends the data, reads the body and stores any token header. A
 * non-null body goes to processPlvResponse; when that does not succeed, an ACK_INIT_MSG message
 * with the elapsed time, a status code or -1, and the username goes to the handler.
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

public class TdcpSendInitMsg {

    private static final String LOG_TAG = "NMS:TdcpSendInitMsg";

    private final CrashlyticsUtil crashlyticsUtil;
    private final TokenUtil tokenUtil;
    private final TdcpFormatFactory tdcpFormatFactory;
    private final NetworkUtil networkUtil;
    private final PlvResponses plvResponses;
    private final TimeUtils timeUtils;
    private final MeterSdkNames tdcpNames;
    private final CollectionLinks collectionLinks;
    private final GenericResponsesUtil genericResponsesUtil;
    private final ThreadPoolConnector threadPoolConnector;

    /**
     * Used as a request header name in sendGetRequest, with the value "UTF-8".
     */
    private final String CHARSET = "Charset";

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

    /**
     * Timeout in milliseconds, 30000, used for both the connect timeout and the read timeout.
     */
    private final int HTTP_TIMEOUT_HALF;

    /**
     * Written by start or startWithId on the caller's thread and read later by the runnable on a
     * pool thread, so a second start before the first run finishes changes what that run sends and
     * where it reports.
     */
    private Context m_Context = null;
    private Handler m_Handler = null;

    private String m_UriString = null;
    private String m_Username = null;
    private String m_Password = null;
    /**
     * Only startWithId sets these two, and start does not clear them, so values from an earlier
     * startWithId on the same instance are still passed to sendData.
     */
    private String m_MobileId = null;
    private String m_PanelistId = null;

    {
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
     * One runnable instance per object; each start call submits this same runnable, which reads
     * whatever the fields hold when it runs.
     */
    private final Runnable runnable = new Runnable()
    {
        private final String LOG_TAG = TdcpSendInitMsg.LOG_TAG + "::SendInitMessageRunnable";

        @Override
        public void run()
        {
            // Taken before the request so every reported elapsed time covers host lookup, sending
            // and response processing.
            long reqTime = System.currentTimeMillis();
            try {
                FDL.d(LOG_TAG, "onStart");
                sendGetRequest(reqTime);
            }
            catch(Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
                // Any exception escaping sendGetRequest still produces an ACK_INIT_MSG to the
                // handler, carrying the time since reqTime and -1.
                fail((int)(System.currentTimeMillis() - reqTime));
            }
            FDL.d(LOG_TAG, "onStop");
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    //////////////////////////////////////////////////////////////////////////////////////////
    // Instantiate
    public TdcpSendInitMsg()
    {
    }

    //==============================================
    // start - begin sending the init message.
    //==============================================
    public void start(Context context, Handler handler, String username, String password)
    {
        FDL.d(LOG_TAG, START);

        m_Context = context;
        m_Handler = handler;

        // Returns without any message, because fail needs m_Handler to report to.
        if (m_Context == null || m_Handler == null) {
            return;
        }

        try {
            // Picks the target address; a null result is reported at once through fail(0) rather
            // than submitting the runnable.
            String URI = LinkUtils.getInstance().selectLink(m_Context, "init_msg_post_links", true);
            if (URI != null)
            {
                String postBody = tdcpFormatFactory.getTdcpSendInitMsg().createInitPacket(m_Context, username, password);
                // The packet is appended directly to the link, so the link must already end where
                // the query or path data begins.
                m_UriString = URI + postBody;
                m_Username = username;
                m_Password = password;

                threadPoolConnector.processRunnable(runnable);
            }
            else
            {
                FDL.e(LOG_TAG, START_ERROR, new Exception());
                fail(0);
            }
        } catch (Exception e) {
            // Exceptions here are only logged; the handler gets no message in this case.
            FDL.e(LOG_TAG, START_EXCEPTION, e);
        }
    }

    /**
     * Same flow as start, but builds the packet with createSecondInitPacket and also stores
     * mobileId and panelistId for sendData and the response visitor.
     */
    public void startWithId(Context context, Handler handler, String username, String password, String mobileId, String panelistId)
    {
        FDL.d(LOG_TAG, START_WITH_ID + panelistId);

        m_Context = context;
        m_Handler = handler;

        if (m_Context == null || m_Handler == null) {
            return;
        }

        try
        {
            String URI = LinkUtils.getInstance().selectLink(m_Context, "init_msg_post_links", true);
            if (URI != null)
            {
                String postBody = tdcpFormatFactory.getTdcpSendInitMsg().createSecondInitPacket(m_Context, username, password, mobileId);
                m_UriString = URI + postBody;
                m_Username = username;
                m_Password = password;
                m_MobileId = mobileId;
                m_PanelistId = panelistId;

                threadPoolConnector.processRunnable(runnable);
            }
            else
            {
                FDL.e(LOG_TAG, START_WITH_ID_ERROR);
                fail(0);
            }
        } catch (Exception e) {
            FDL.e(LOG_TAG, START_WITH_ID_EXCEPTION, e);
        }
    }

    /**
     * Reports failure as ACK_INIT_MSG with arg1 the elapsed milliseconds, arg2 fixed at -1, and a
     * Bundle holding only the username.
     */
    private void fail(int timeElapsed)
    {
        Bundle bundle = new Bundle();
        bundle.putString("username", m_Username);
        m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), timeElapsed, -1, bundle));
    }

    /**
     * Runs on the pool thread; statusCode ends as the HTTP code or one of the negative codes set
     * in the catch blocks (-104 malformed URL, -103 protocol error, -102 reading after an I/O
     * error failed, -101 I/O error with no code, -100 any other exception).
     */
    private void sendGetRequest(long reqTime) throws Exception
    {
        InetAddress addr = null;
        int statusCode = 0;
        long requestStartTime = 0;
        long resTime = 0;
        String responseString = null;
        HttpURLConnection conn = null;
        URL url;
        String urlString = m_UriString;
        // The masked form is only for logging and crash reports; the connection uses the unmasked
        // m_UriString.
        String uri = tdcpFormatFactory.getTdcpSendInitMsg().getMaskedUri(urlString);

        FDL.d(LOG_TAG, SEND_GET_REQUEST_URI + uri);

        try
        {
            url = new URL(m_UriString);
            addr = networkUtil.lookupHost(url);
            // When lookup gives null, nothing is sent and statusCode stays 0; with no body, the
            // final branch then sends ACK_INIT_MSG with arg2 equal to 0.
            if (addr == null)
            {
                FDL.d(LOG_TAG, SEND_GET_REQUEST_ADDRESS_NULL);
            }
            else
            {
                FDL.d(LOG_TAG, SEND_GET_REQUEST_ADDRESS_FOUND + addr);

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(HTTP_TIMEOUT_HALF);
                conn.setConnectTimeout(HTTP_TIMEOUT_HALF);
                tdcpFormatFactory.getTdcpSendInitMsg().config(conn);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty(CHARSET, "UTF-8");

                networkUtil.addHeaderInfo(m_Context, conn);
                networkUtil.logRequestHeaders(conn);

                // Timing starts after headers are set, so totalTime measures sending data and
                // reading the status only.
                requestStartTime = System.currentTimeMillis();

                tdcpFormatFactory.getTdcpSendInitMsg().sendData(conn, m_Context, m_Username, m_Password, m_MobileId, m_PanelistId);
                statusCode = conn.getResponseCode();

                resTime = System.currentTimeMillis();

                // Reads the body before the response headers are logged and the token header is
                // checked.
                responseString = processResponseHandling(statusCode, conn);

                networkUtil.logResponseHeaders(conn);
                String token = conn.getHeaderField("x-odm-authorization-token");
                if (token != null) {
                    // Long.MAX_VALUE is passed as the third argument, with no expiry read from the
                    // response.
                    tokenUtil.setAccessToken(m_Context, token, Long.MAX_VALUE);
                } else {
                    // A missing token is logged as an error with headers only when
                    // isTokenInPlvResponse is set; otherwise it is a debug note.
                    if (tokenUtil.isTokenInPlvResponse) {
                        FDL.e(LOG_TAG, "accessToken was null", new Exception());
                        networkUtil.logResponseHeadersOnError(conn);
                    } else {
                        FDL.d(LOG_TAG, "accessToken was null");
                    }
                }

                conn.disconnect();
            }
        }
        catch(MalformedURLException e1)
        {
            // MalformedURLException and ProtocolException are both IOExceptions, so they must be
            // caught before the IOException clause to get their own codes.
            FDL.e(LOG_TAG, "MalformedURLException", e1);
            statusCode = -104;
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitMalformedURLException", m_Username, -1, "::sendGetRequest", uri, statusCode, plvResponses, e1);
        }
        catch (ProtocolException e2)
        {
            FDL.e(LOG_TAG, "ProtocolException", e2);
            statusCode = -103;
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitProtocolException", m_Username, -1, "::sendGetRequest", uri, statusCode, plvResponses, e2);
        }
        catch (IOException e3)
        {
            FDL.e(LOG_TAG, "IOException", e3);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitIOException", m_Username, -1, "::sendGetRequest", uri, statusCode, plvResponses, e3);

            // Try to read whatever response the server sent despite the failure
            if (conn != null) {
                // Tries to recover the server's status and error body after an I/O failure, such
                // as a 500 whose body is still readable.
                try {
                    statusCode = conn.getResponseCode();
                    // resTime is set only if the request actually started, keeping totalTime at 0
                    // when the failure came before sending.
                    if (requestStartTime != 0) {
                        resTime = System.currentTimeMillis();
                    }
                    responseString = processResponseHandling(statusCode, conn);
                    conn.disconnect();
                } catch (Exception e4) {
                    FDL.e(LOG_TAG, "Exception", e4);
                    crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitIOException2", m_Username, -1, "::sendGetRequest", uri, statusCode, plvResponses, e4);
                    statusCode = -102;
                }
            }

            // An I/O error with no status read, for example before connecting, becomes -101.
            if (statusCode == 0) {
                statusCode = -101;
            }
        }
        catch (Exception e)
        {
            FDL.e(LOG_TAG, SEND_GET_REQUEST_PLV_ERROR, e);
            statusCode = -100;
        }
        finally
        {
            // Disconnects on every exit path, including the exception branches that never reach
            // the earlier disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Example: requestStartTime 1000 and resTime 1450 give totalTime 450; if the request never
        // started, both stay 0 and totalTime is 0.
        int totalTime = (int)(resTime - requestStartTime);
        boolean success = false;
        if (responseString != null)
        {
            String username = m_Username;
            String password = m_Password;
            String mobileId = m_MobileId;
            String panelistId = m_PanelistId;
            Handler handler = m_Handler;
            TdcpCmdProcessorVisitor cmdProcessor = new TdcpCmdProcessorVisitor(username, password, mobileId, panelistId, handler, totalTime, statusCode);
            // The visitor gets the credentials, handler, totalTime and statusCode; a true result
            // means no failure message is sent here.
            success = TdcpFormatFactory.getInstance().getTdcpSendInit().processPlvResponse(m_Context, cmdProcessor, responseString);
        }

        if (!success)
        {
            // With no successful processing, a non-200 code is reported as arg2; for example, a
            // 404 whose body is rejected sends arg2 404, and a failed host lookup sends 0.
            if (statusCode != HttpURLConnection.HTTP_OK)
            {
                int timeElapsed = (int)(System.currentTimeMillis() - reqTime);
                Bundle bundle = new Bundle();
                bundle.putString("username", m_Username);
                m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), timeElapsed, statusCode, bundle));
            }
            else
            {
                // A 200 response whose body was missing or rejected is reported through fail, so
                // arg2 is -1 rather than 200.
                FDL.e(LOG_TAG, "Exception", new Exception(INVALID_RESPONSE_BODY));
                int timeElapsed = (int)(System.currentTimeMillis() - reqTime);
                fail(timeElapsed);
            }
        }
    }

    /**
     * Returns the whole body as a string, or null if reading throws IOException; the status code
     * only selects which stream to read.
     */
    private String processResponseHandling(int responseCode, HttpURLConnection conn)
    {
        FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING);

        String returnString = null;

        try
        {
            InputStream in;
            // For non-200 codes the error stream is read; getErrorStream may return null when
            // there is no body, and reading through the wrapper then throws IOException, so null
            // is returned.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_ERROR + responseCode);
                in = new BufferedInputStream(conn.getErrorStream());
            }
            else
            {
                FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_INIT);
                in = new BufferedInputStream(conn.getInputStream());
            }

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // read returns -1 at end of stream; the buffer is never empty, so the loop stops only
            // at the end.
            while((bytesRead = in.read(buffer)) > 0)
            {
                baos.write(buffer, 0, bytesRead);
            }

            // Decodes with the platform default charset, not with any charset from the response
            // headers.
            returnString = baos.toString();
            FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_BODY +returnString);
        }
        catch (IOException e1)
        {
            FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_EXCEPTION, e1);
        }

        return returnString;
    }
    //////////////////////////////////////////////////////////////////////////////////////////
}
//=============================END OF FILE==================================================//
