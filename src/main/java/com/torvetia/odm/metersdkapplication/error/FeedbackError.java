package com.torvetia.odm.metersdkapplication.error;

import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.FeedbackActivity;

/**
 * The feedback form failed to load (HTTP status, or -1): the feedback alert offers to retry.
 */
public class FeedbackError extends EMMError {
    private final FeedbackActivity activity;
    private final String url;
    private final int status;

    public FeedbackError(FeedbackActivity activity, String url, int status) {
        this.activity = activity;
        this.url = url;
        this.status = status;
    }

    @Override
    public void show() {
        activity.runOnUiThread(() -> activity.displayFeedbackAlert(R.string.generic_error, " " + status, url, true));
    }
}
