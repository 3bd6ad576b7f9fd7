package com.torvetia.odm.metersdkapplication.error;

import nielsen.metersdk.fdl.FDL;

/**
 * Waits a little before showing a page load error, because a web page often recovers from a
 * failed request: the error is shown only if the page has not finished loading by then.
 * running is true while it waits; the screen sets pageFinishedLoadingSuccessfully.
 */
public class DelayErrorRunnable implements Runnable {
    private static final String LOG_TAG = "NMS:DelayErrorRunnable";
    private static final long DELAY_MS = 3000;

    public volatile boolean pageFinishedLoadingSuccessfully;
    public volatile boolean running;
    public EMMError emmError;

    @Override
    public void run() {
        running = true;
        try {
            Thread.sleep(DELAY_MS);
            if (!pageFinishedLoadingSuccessfully && emmError != null) {
                emmError.show();
            }
        } catch (InterruptedException e) {
            FDL.w(LOG_TAG, "interrupted");
        } finally {
            running = false;
        }
    }
}
