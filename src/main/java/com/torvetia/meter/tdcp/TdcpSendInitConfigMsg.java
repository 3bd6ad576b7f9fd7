/*
 * Sends an initialization request to a server address picked from the "init_msg_plv_post_links"
 * link set and reports the outcome to the caller's Handler as an ACK_INIT_MSG message, or hands
 * the response to the TDCP processor. start or startWithId stores the context, handler and request
 * values in instance fields and then submits the single shared runnable to the thread pool. On a
 * pool thread the runnable calls sendGetRequest, which POSTs with headers built by NetworkUtil,
 * reads the body through processResponseHandling and chooses between the processor and a direct
 * ACK. Because the pending request reads the fields only when it runs, a later start call can
 * change the values it uses.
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
import nielsen.metersdk.utilities.LegacyUtility;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.TimeUtils;
import nielsen.metersdk.utilities.TokenUtil;
import nielsen.metersdk.utilities.Utility;

public class TdcpSendInitConfigMsg {
    private static final String LOG_TAG = "OMA:TdcpSendInitConfigMsg";
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final TokenUtil tokenUtil = TokenUtil.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final PlvResponses plvResponses = PlvResponses.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();
    private final CollectionLinks collectionLinks = CollectionLinks.getInstance();
    private final GenericResponsesUtil genericResponsesUtil = GenericResponsesUtil.getInstance();
    private final ThreadPoolConnector threadPoolConnector = ThreadPoolConnector.getInstance();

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
     * The same 30000 ms limit is used for both connecting and reading, so each phase may wait up
     * to 30 s.
     */
    private final int HTTP_TIMEOUT_HALF = 30000;

    /**
     * Written by the start methods on the caller's thread and read later by the runnable on a pool
     * thread.
     */
    private Context m_Context = null;
    private Handler m_Handler = null;
    private String m_UriString = null;

    /**
     * Only startWithId assigns these; start leaves whatever they already held (null at first), and
     * they still go into the config headers and the visitor.
     */
    private String m_CountryCode = null;
    private String m_Username = null;
    private String m_Password = null;
    private String m_MobileId = null;
    private String m_PanelistId = null;
    private String m_OldHardwareId = null;
    private String m_NewHardwareId = null;
    private String m_Os = null;

    public void start(final Context context, final Handler handler, final String username, final String password) {
        FDL.d(LOG_TAG, START);

        m_Context = context;
        m_Handler = handler;

        // Without a handler there is nowhere to report, so the call returns without sending any
        // message.
        if (m_Context == null || m_Handler == null)
            return;

        try {
            String url = LinkUtils.getInstance().selectLink(m_Context, "init_msg_plv_post_links", true);

            if (url != null) {
                // Concatenating an empty string yields the same text as url.
                m_UriString = url + "";
                m_Username = username;
                m_Password = password;
                // The same runnable instance is submitted on every call; it reads the fields set
                // just above when it runs.
                threadPoolConnector.processRunnable(runnable);
            } else {
                FDL.e(LOG_TAG, START_ERROR, new Exception());
                // No request was attempted, so the reported elapsed time is 0 and arg2 is -1.
                fail(0);
            }
        } catch (Exception e) {
            // Exceptions here are only logged, so the handler receives no ACK in this case.
            FDL.e(LOG_TAG, START_EXCEPTION, e);
        }
    }

    public void startWithId(final Context context,
                            final Handler handler,
                            final String username,
                            final String password,
                            final String mobileId,
                            final String panelistId) {
        FDL.d(LOG_TAG, START_WITH_ID + panelistId);

        m_Context = context;
        m_Handler = handler;

        if (m_Context == null || m_Handler == null)
            return;

        try {
            String url = LinkUtils.getInstance().selectLink(m_Context, "init_msg_plv_post_links", true);

            if (url != null) {
                // The builder is only converted back, so m_UriString ends up equal to url; the
                // device values go into headers instead.
                StringBuilder requestUrl = new StringBuilder(url);

                // These values are looked up on the calling thread, before the request is queued.
                final String countryCode = LocaleUtils.getInstance().getCountryCode(m_Context);
                final String oldHardwareId = LegacyUtility.getInstance().getOldEMMHardwareID(m_Context, false);
                final String newHardwareId = Utility.getHardwareID(m_Context);

                m_UriString = requestUrl.toString();

                m_CountryCode = countryCode;
                m_Username = username;
                m_Password = password;
                m_MobileId = mobileId;
                m_PanelistId = panelistId;
                m_OldHardwareId = oldHardwareId;
                m_NewHardwareId = newHardwareId;
                m_Os = MeterSdkParams.getInstance().getStringPref(m_Context, "os");

                threadPoolConnector.processRunnable(runnable);
            } else {
                FDL.e(LOG_TAG, START_WITH_ID_ERROR);
                fail(0);
            }
        } catch (Exception e) {
            FDL.e(LOG_TAG, START_WITH_ID_EXCEPTION, e);
        }
    }

    /**
     * Posts ACK_INIT_MSG with arg1 set to the elapsed milliseconds, arg2 set to -1 and a Bundle
     * holding the username as obj; it needs m_Handler to be non-null.
     */
    private void fail(int startTime) {
        Bundle bundle = new Bundle();
        bundle.putString("username", m_Username);
        m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), (int) startTime, -1, bundle));
    }

    private final Runnable runnable = new Runnable() {
        // Shadows the outer LOG_TAG so that log lines from the worker carry an extra suffix.
        private final String LOG_TAG = new StringBuilder().append(TdcpSendInitConfigMsg.LOG_TAG).append("::SendInitMessageRunnable").toString();

        @Override
        public void run() {
            // The clock starts when the pool runs the task, so queue wait is not counted in the
            // elapsed times reported later.
            long startTime = System.currentTimeMillis();
            try {
                FDL.d(LOG_TAG, "onStart");
                sendGetRequest(startTime);
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
                long endTime = System.currentTimeMillis();
                fail((int) (endTime - startTime));
            }

            FDL.d(LOG_TAG, "onStop");
        }
    };

    /**
     * Local failures are encoded as negative codes (-100 to -104) so they can be told apart from
     * HTTP statuses; every path ends either in the processor or in one ACK_INIT_MSG, unless the
     * ACK step itself throws.
     */
    private void sendGetRequest(long startTime) throws Exception {
        final String initMsgUri = m_UriString;
        FDL.d(LOG_TAG, SEND_GET_REQUEST_URI + initMsgUri);

        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        String responseBody = null;
        long pingStart = 0;
        long pingEnd = 0;

        try {
            URL url = new URL(m_UriString);
            final InetAddress address = networkUtil.lookupHost(url);

            // When the host does not resolve, no connection is opened: the code stays 0, the body
            // stays null, and the ACK below carries arg2 = 0.
            if (address == null) {
                FDL.d(LOG_TAG, SEND_GET_REQUEST_ADDRESS_NULL);
                responseCode = 0;
                pingStart = 0;
                pingEnd = 0;
            } else {
                FDL.d(LOG_TAG, SEND_GET_REQUEST_ADDRESS_FOUND + address);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(HTTP_TIMEOUT_HALF);
                urlConnection.setConnectTimeout(HTTP_TIMEOUT_HALF);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty(CHARSET, "UTF-8");
                networkUtil.addSecureHeaderInfo(m_Context, urlConnection, "<INIT_MSG_SECURITY_TOKEN>");
                networkUtil.addBasicHeaderInfo(m_Context, urlConnection);
                networkUtil.addConfigHeaderInfo(m_Context, urlConnection, m_CountryCode, m_PanelistId, m_MobileId, m_OldHardwareId, m_NewHardwareId, m_Os);
                networkUtil.logRequestHeaders(urlConnection);

                // The timestamps bracket only getResponseCode, so timeDiff covers the request and
                // the wait for the status, not the body read.
                pingStart = System.currentTimeMillis();
                responseCode = urlConnection.getResponseCode();
                pingEnd = System.currentTimeMillis();
                // The body is read before the response headers are logged and the connection is
                // disconnected.
                responseBody = processResponseHandling(responseCode, urlConnection);
                networkUtil.logResponseHeaders(urlConnection);
                urlConnection.disconnect();
            }
        } catch (MalformedURLException exception) {
            // MalformedURLException and ProtocolException are subclasses of IOException, so their
            // clauses must come before the IOException clause or they would never be reached.
            responseCode = -104;
            FDL.e(LOG_TAG, "MalformedURLException", exception);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitMalformedURLException", m_Username, -1, "::sendGetRequest", m_UriString,
                    responseCode, plvResponses, exception);
        } catch (ProtocolException exception) {
            responseCode = -103;
            FDL.e(LOG_TAG, "ProtocolException", exception);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitProtocolException", m_Username, -1, "::sendGetRequest", m_UriString,
                    responseCode, plvResponses, exception);
        } catch (IOException exception) {
            FDL.e(LOG_TAG, "IOException", exception);
            crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitIOException", m_Username, -1, "::sendGetRequest", m_UriString,
                    responseCode, plvResponses, exception);

            // Try once more to read whatever response the server sent
            if (urlConnection != null) {
                try {
                    responseCode = urlConnection.getResponseCode();
                    // If the first getResponseCode threw after pingStart was set, pingEnd is
                    // stamped now; otherwise timeDiff would be negative (for example, 0 - 1000 =
                    // -1000).
                    if (pingStart != 0 && pingEnd == 0) {
                        pingEnd = System.currentTimeMillis();
                    }
                    responseBody = processResponseHandling(responseCode, urlConnection);
                    urlConnection.disconnect();
                } catch (Exception exception2) {
                    urlConnection.disconnect();
                    FDL.e(LOG_TAG, "Exception", exception2);
                    crashlyticsUtil.log(m_Context, LOG_TAG, "PLVTDCPSendInitIOException2", m_Username, -1, "::sendGetRequest", m_UriString,
                            responseCode, plvResponses, exception2);
                    // The code is set after the log call, so Crashlytics receives the previous
                    // code and the caller sees -102.
                    responseCode = -102;
                }
            }

            // A code still at 0 means no status was obtained, for example because the connection
            // was never opened, so it becomes -101.
            if (responseCode == 0) {
                responseCode = -101;
            }
        } catch (Exception exception) {
            FDL.e(LOG_TAG, SEND_GET_REQUEST_PLV_ERROR, exception);
            // Any other exception, such as one thrown from the host lookup or a header helper,
            // gives -100.
            responseCode = -100;
        }

        // Stays 0 when no request was sent; for pingStart 1000 and pingEnd 1250 it is 250.
        final int timeDiff = (int) (pingEnd - pingStart);
        boolean resultsSent = false;

        // A body can be present for non-200 codes too, because processResponseHandling reads the
        // error stream; the visitor receives the code and timeDiff along with the body.
        if (responseBody != null) {
            final TdcpCmdProcessorVisitor visitor = new TdcpCmdProcessorVisitor(m_Username, m_Password, m_MobileId,
                                                                                m_PanelistId, m_Handler, timeDiff, responseCode);
            // The processor returns whether it delivered the results; false falls through to the
            // direct ACK below.
            resultsSent = TdcpFormatFactory.getInstance().getTdcpSendInit().processPlvResponse(m_Context, visitor, responseBody);
        }

        if (!resultsSent) {
            // A non-200 outcome is reported with its code in arg2 (for example 500 or -101); a 200
            // whose body the processor did not deliver goes through fail, so arg2 is -1.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                final int elapsedTimeMs = (int) (System.currentTimeMillis() - startTime);
                Bundle bundle = new Bundle();
                bundle.putString("username", m_Username);
                m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.ACK_INIT_MSG.getValue(), elapsedTimeMs, responseCode, bundle));
            } else {
                FDL.e(LOG_TAG, "Exception", new Exception(INVALID_RESPONSE_BODY));
                fail((int) (System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Chooses the error stream for non-200 codes and the normal stream for 200, reads it
     * completely into a String, and returns null if reading throws an IOException.
     */
    private String processResponseHandling(int responseCode, HttpURLConnection urlConnection) {
        FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING);

        InputStream in;
        String serverResponse = null;
        try {
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_ERROR + responseCode);
                in = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_INIT);
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            // Reads in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte body
            // takes three chunks.
            byte[] contents = new byte[1024];
            int bytesRead = 0;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            while ((bytesRead = in.read(contents)) > 0) {
                bo.write(contents, 0, bytesRead);
            }
            // The bytes are decoded with the platform default charset.
            serverResponse = bo.toString();
            FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_BODY + serverResponse);
        } catch (IOException exception) {
            FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_EXCEPTION, exception);
        }

        // A null result makes sendGetRequest skip the processor and send the ACK itself.
        return serverResponse;
    }
}
