package com.torvetia.meter.utilities;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.MeterSdkWrapperListener;
import com.torvetia.meter.MeterUIInteractions;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Whether the meter has gone too long without an event log upload: short_days_inactive days
 * (3 unless the server sets it) need the user's action, long_days_inactive days (7) make it
 * inactive. A check that changes either answers asks the wrapper to update the status.
 */
public class InactivityCheckerBase {

    private static final String TAG = "NMS:InactivityChecker";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * The time from which inactivity is measured while no upload time is known.
     */
    public long mTimeAlwaysInactive;

    final MeterSdkWrapperListener listener;
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private boolean longDaysInactive;
    private boolean shortDaysInactive;

    InactivityCheckerBase(MeterSdkWrapperListener listener) {
        this.listener = listener;
        mTimeAlwaysInactive = params.getLongPref(listener.getContext(), "time_always_inactive", System.currentTimeMillis());
    }

    public boolean isLongDaysInactive() {
        return longDaysInactive;
    }

    public boolean isShortDaysInactive() {
        return shortDaysInactive;
    }

    public void checkLongDaysInactive(MeterUIInteractions.Status status, long since, long now, StringBuilder sb) {
        boolean inactive = isInactive("long_days_inactive", 7, since, now, sb);
        if (inactive != longDaysInactive) {
            longDaysInactive = inactive;
            updateStatus(status);
        }
    }

    public void checkShortDaysInactive(MeterUIInteractions.Status status, long since, long now, StringBuilder sb) {
        boolean inactive = isInactive("short_days_inactive", 3, since, now, sb);
        if (inactive != shortDaysInactive) {
            shortDaysInactive = inactive;
            updateStatus(status);
        }
    }

    private boolean isInactive(String daysParam, int defaultDays, long since, long now, StringBuilder sb) {
        int days = params.getIntPref(listener.getContext(), daysParam, defaultDays);
        boolean inactive = now - since >= days * DAY_MS;
        sb.append(' ').append(daysParam).append('=').append(days).append(": ").append(inactive);
        FDL.d(TAG, sb.toString());
        return inactive;
    }

    private void updateStatus(MeterUIInteractions.Status status) {
        FDL.d(TAG, "status " + status + " to be updated");
        Context context = listener.getContext();
        Intent intent = new Intent("com.torvetia.intent.ACTION_UPDATE_STATUS");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
