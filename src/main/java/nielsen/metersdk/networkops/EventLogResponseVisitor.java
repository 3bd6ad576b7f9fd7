package nielsen.metersdk.networkops;

import android.content.Context;

import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.EventLogRequestListener;
import nielsen.metersdk.utilities.Utility;

/**
 * Acts on the answer to an event-log upload. A 200 removes the sent file and sends the next
 * pending one; any other answer is retried the way a failed request is: a behavior below the
 * maximum resends once at the maximum, and the maximum ends the retries.
 */
public class EventLogResponseVisitor extends ResponseVisitor {
    private final EventLogRequestListener eventLogRequestListener;

    public EventLogResponseVisitor(Context context, EventLogRequestListener eventLogRequestListener) {
        super("NMS:EventLogResponseVisitor", context);
        this.eventLogRequestListener = eventLogRequestListener;
    }

    @Override
    public void handleResponse(ResponseBase responseBase, int onTokenFetchedBehavior, int maxBehavior) {
        int ret = responseBase.getResponseCode();
        StringBuilder sent = new StringBuilder(String.valueOf(responseBase.getPath()));
        if (ret == 200) {
            handleSuccess(responseBase, ret, responseBase.getPayloadSize(), 1, sent);
        } else {
            handleFailure(responseBase, ret, responseBase.getPayloadSize(), 1, sent);
            eventLogRequestListener.retryOrExpire(responseBase.toString(), onTokenFetchedBehavior, maxBehavior);
        }
    }

    public void handleSuccess(ResponseBase responseBase, int ret, int payloadSize, int numFdys, StringBuilder allFdysAppended) {
        FDL.d(TAG, "uploaded " + numFdys + " file(s), " + payloadSize + " bytes: " + allFdysAppended);
        MeterStatus.getInstance().setEventLogUploaded(context);
        if (Utility.deleteFile(responseBase.getPath())) {
            eventLogRequestListener.sendFileIfPresent();
        }
    }

    public void handleFailure(ResponseBase responseBase, int ret, int payloadSize, int numFdys, StringBuilder allFdysAppended) {
        log("response " + ret + " for " + allFdysAppended, payloadSize);
    }

    public void log(String message, int payloadSize) {
        crashlyticsUtil.log(context, TAG, "EventLoggerUploadFailed", null, -1, "::uploadComplete", message, payloadSize, null);
    }
}
