/*
 * Uploads pending event log data to a server link chosen from "server_post_log_links" and reacts
 * to how each upload ends. sendFileIfPresent and retrySendingDelayed look for the pending data
 * file first, then a legacy log file. They build a TdcpSendSdkPostWithFile with request code 1001,
 * register this object as its listener and hand its runnable to the shared thread pool. The
 * completion and error callbacks come back here. A 401 or 403 response goes to the token handlers,
 * other posting responses go to the response visitor, and errors either trigger one more send or
 * end the retries. Token and retries-expired events are forwarded to a TokenRequestListener
 * created in the constructor.
 */
package nielsen.metersdk.utilities;

import android.content.Context;

import java.util.Objects;

import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.EventLogResponseVisitorBuilder;
import nielsen.metersdk.networkops.ResponseBase;
import nielsen.metersdk.networkops.ResponseVisitor;
import nielsen.metersdk.networkops.TdcpSendSdkPostWithFile;
import nielsen.metersdk.networkops.TdcpSendTempBase;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.networkops.UploadFileRequestListener;

/**
 * Listens for event log upload results. Retries failed uploads.
 */
public class EventLogRequestListener implements UploadFileRequestListener {
    private final String TAG = "NMS:EventLogRequestListener";
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final TokenUtil tokenUtil = TokenUtil.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final CollectionLinks collectionLinks = CollectionLinks.getInstance();
    private final Utility utility = Utility.getInstance();
    private final ThreadPoolConnector threadPoolConnector = ThreadPoolConnector.getInstance();
    private final String NO_FILE_TO_SEND = "no files to send at present";
    public final String ON_RETRIES_EXPIRED = "onRetriesExpired";
    public final String ON_INVALID_TOKEN = "onInvalidToken";
    public final String ON_EXPIRED_TOKEN = "onExpiredToken";
    private final String ON_REQUEST_STARTED = "onRequestStarted count: ";
    private final String ON_REQUEST_ERROR = "onRequestError count: ";
    public final String ON_REQUEST_COMPLETED = "onRequestCompleted: ";
    private final String RETRY_SENDING = "retrySending";
    private final String SEND_FILE_IF_PRESENT = "sendFileIfPresent";
    /**
     * Request code given to every send this class starts. onRequestCompleted passes a response to
     * the visitor only when it carries this code, and onRequestError reports to the collector only
     * for this code.
     */
    private final int POSTING_REQUEST_CODE = 1001;
    private final Context context;
    /**
     * Created once per instance. It supplies the response visitor for posting responses and
     * receives every token and retries-expired event this class forwards.
     */
    private final TokenRequestListener tokenRequestListener;

    public EventLogRequestListener(Context context, String eventLogKey,
                                   EventLogResponseVisitorBuilder eventLogResponseVisitorBuilder) {
        this.context = context;
        // The visitor builder is handed this listener, so the visitor it returns is built with a
        // reference back to this object.
        tokenRequestListener = new TokenRequestListener(context,
                eventLogResponseVisitorBuilder.getInstance(context, this), eventLogKey);
    }

    /**
     * Resend file.
     * @param retryCount Retry count
     * @param onTokenFetchedBehavior On token fetch behavior
     */
    public void retrySending(int retryCount, int onTokenFetchedBehavior) {
       // Same as retrySendingDelayed with a delay of 0 ms.
       retrySendingDelayed(retryCount, onTokenFetchedBehavior, 0);
    }

    /**
     * Resend file with specified delay.
     * @param retryCount Retry count
     * @param onTokenFetchedBehavior On token fetch behavior
     * @param delay Delay in ms
     */
    public void retrySendingDelayed(int retryCount, int onTokenFetchedBehavior,
                                    long delay) {
        FDL.d(TAG, RETRY_SENDING);
        LinkUtils linkUtils = LinkUtils.getInstance();
        // The server link is selected again on every attempt rather than cached.
        String serverURL = linkUtils.selectLink(context,
                "server_post_log_links", true);
        TdcpSendTempBase tdcpSendTempBase;
        // The pending data file takes precedence over the legacy log file. Only this branch
        // carries the caller's retryCount and onTokenFetchedBehavior into the request.
        if (utility.getPendingDataFile(context) != null) {
            tdcpSendTempBase = new TdcpSendSdkPostWithFile(context, serverURL,
                    "", POSTING_REQUEST_CODE, retryCount,
                    onTokenFetchedBehavior);
            tdcpSendTempBase.setRequestListener(this);
            threadPoolConnector.processRunnableDelayed(tdcpSendTempBase.runnable, delay);
        } else if (utility.isLegacyLogFileAvailable(context)) {
            // The legacy branch ignores the caller's values and always sends -1 and 4. If this
            // send fails, retryOrExpire gets behaviour 4, which is not below 4, so it expires at
            // once.
            tdcpSendTempBase = new TdcpSendSdkPostWithFile(context, serverURL,
                    "LegacyLogFile", POSTING_REQUEST_CODE, -1,
                    4);
            tdcpSendTempBase.setRequestListener(this);
            threadPoolConnector.processRunnableDelayed(tdcpSendTempBase.runnable, delay);
        } else {
            onNoFilesAvailable();
        }
    }

    /**
     * Send file if present.
     */
    public void sendFileIfPresent() {
        // Sends only when registered and uploads are not stopped. Otherwise it returns silently,
        // without even calling onNoFilesAvailable.
        if (params.getBoolPref(context, "is_registered", false) &&
                !params.getBoolPref(context, "stop_uploads", false)) {
            FDL.d(TAG, SEND_FILE_IF_PRESENT);
            LinkUtils linkUtils = LinkUtils.getInstance();
            String serverURL = linkUtils.selectLink(context,
                    "server_post_log_links", true);
            TdcpSendTempBase tdcpSendTempBase;
            if (utility.getPendingDataFile(context) != null) {
                // First sends also use behaviour 4, so a failure here goes straight to
                // onRetriesExpired. A retry only happens when a caller passes a behaviour below 4
                // into retryOrExpire.
                tdcpSendTempBase = new TdcpSendSdkPostWithFile(
                        context, serverURL, "",
                        POSTING_REQUEST_CODE, -1,
                        4);
                tdcpSendTempBase.setRequestListener(this);
                // Runs immediately, unlike the retry path, which goes through
                // processRunnableDelayed.
                threadPoolConnector.processRunnable(tdcpSendTempBase.runnable);
            } else if (utility.isLegacyLogFileAvailable(context)) {
                tdcpSendTempBase = new TdcpSendSdkPostWithFile(context, serverURL,
                        "LegacyLogFile", POSTING_REQUEST_CODE, -1,
                        4);
                tdcpSendTempBase.setRequestListener(this);
                threadPoolConnector.processRunnable(tdcpSendTempBase.runnable);
            } else {
                onNoFilesAvailable();
            }
        }
    }

    /**
     * Handles on request completed.
     * @param responseBase Response base
     * @param requestCode Request code
     * @param onTokenFetchedBehavior On token fetch behavior
     */
    @Override
    public void onRequestCompleted(ResponseBase responseBase, int requestCode,
                                   int onTokenFetchedBehavior) {
        FDL.d(TAG, ON_REQUEST_COMPLETED + onTokenFetchedBehavior +
                "," + responseBase.toString());
        // The 401 and 403 checks come before the request-code check. These responses go to token
        // handling for any request code and never reach the visitor.
        if (responseBase.getResponseCode() == 401) {
            onInvalidToken();
        } else if (responseBase.getResponseCode() == 403) {
            onExpiredToken();
        } else if (requestCode == POSTING_REQUEST_CODE) {
            ResponseVisitor responseVisitor = tokenRequestListener.getResponseVisitor();
            // Passes 4 as the maximum behaviour, matching the value onRequestError uses.
            responseVisitor.handleResponse(
                    responseBase, onTokenFetchedBehavior,
                    4);
        }
    }

    /**
     * Handle on request error.
     * @param e Exception
     * @param requestCode Request code
     * @param onTokenFetchedBehavior On token fetch behavior
     */
    @Override
    public void onRequestError(Exception e,
                               int requestCode, int onTokenFetchedBehavior) {
        FDL.e(TAG, ON_REQUEST_ERROR, e);
        // The collector is told only about posting failures, but retryOrExpire below runs for
        // every request code.
        if (requestCode == POSTING_REQUEST_CODE) {
            MeterSdkCollector.getInstance(context).handleError(e.getMessage());
        }
        retryOrExpire(e.toString(), onTokenFetchedBehavior, 4);
    }

    /**
     * Resends once, at maxBehavior, when onTokenFetchedBehavior is below maxBehavior; else ends
     * the retries with error.
     */
    public void retryOrExpire(String error, int onTokenFetchedBehavior, int maxBehavior) {
        // The behaviour value is reused as the retry count. Example: retryOrExpire("err", 2, 4)
        // calls retrySending(2, 4), which sends the pending file with retryCount 2 and behaviour
        // 4. If that send fails, onRequestError calls retryOrExpire(..., 4, 4), which expires, so
        // each chain gets at most one retry.
        if (onTokenFetchedBehavior < maxBehavior) {
            retrySending(onTokenFetchedBehavior, maxBehavior);
        } else {
            onRetriesExpired(error, onTokenFetchedBehavior);
        }
    }

    /**
     * On request started.
     * @param requestCode Request code
     * @param onTokenFetchedBehavior On token fetched behavior
     */
    @Override
    public void onRequestStarted(int requestCode, int onTokenFetchedBehavior) {
        FDL.d(TAG, ON_REQUEST_STARTED + onTokenFetchedBehavior);
    }

    /**
     * On retries expired.
     * @param e Exception
     * @param onTokenFetchedBehavior Token fetch behavior
     */
    @Override
    public void onRetriesExpired(String e, int onTokenFetchedBehavior) {
        FDL.d(TAG, ON_RETRIES_EXPIRED);
        // Only logs, then delegates. onInvalidToken and onExpiredToken below follow the same
        // pattern for their token events.
        tokenRequestListener.onRetriesExpired(e, onTokenFetchedBehavior);
    }

    /**
     * On invalid token.
     */
    @Override
    public void onInvalidToken() {
        FDL.d(TAG, ON_INVALID_TOKEN);
        tokenRequestListener.onInvalidToken();
    }

    /**
     * On expired token.
     */
    @Override
    public void onExpiredToken() {
        FDL.d(TAG, ON_EXPIRED_TOKEN);
        tokenRequestListener.onExpiredToken();
    }

    /**
     * On no files available.
     */
    @Override
    public void onNoFilesAvailable() {
        // Only logs. No state changes and no retry is scheduled.
        FDL.d(TAG, NO_FILE_TO_SEND);
    }
}
