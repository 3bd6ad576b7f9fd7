/*
 * Restarts meter data collection, optionally forcing every meter's interval preference to a fixed
 * short value first. restartCollection stops the service, either lets MeterSdk recompute intervals
 * or writes the fixed value, then reschedules collection and starts the service again.
 */
package com.torvetia.odm.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkParams;

public class TestMeterSdk {
    @NonNull
    private static final TestMeterSdk instance = new TestMeterSdk();

    @NonNull
    private final String LOG_TAG = "NMS:TestMeterSdk";
    @NonNull
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    /**
     * Evaluates to 60,000.
     */
    public final long AGGRESSIVE_MODE_INTERVAL = 1000 * 60;

    public TestMeterSdk() {
    }

    @NonNull
    public static TestMeterSdk getInstance() {
        return instance;
    }

    /**
     * Writes 60,000 into every non-null parameter name in the meter-id-indexed table, passing the
     * full long range as bounds; null slots in the table are skipped.
     */
    private void setTimersForAggressiveMode(@NonNull final Context context) {
        for (String prefName : MeterSdkConstants.getInstance().METER_ID_AS_INDEX_TO_PARAM_NAME) {
            if (prefName != null) {
                params.putLongPref(context, prefName,
                        AGGRESSIVE_MODE_INTERVAL, Long.MIN_VALUE, Long.MAX_VALUE);
            }
        }
    }

    public void restartCollection(
            @NonNull final Context context,
            final boolean aggressiveMode
    ) {
        // The intervals are rewritten while the service is stopped and before scheduleCollection
        // runs, so the restart uses the new values.
        MeterSdk.stopMeterSdkService(context);
        if (!aggressiveMode) {
            MeterSdk.dynamicIntervalSp(context);
        } else {
            setTimersForAggressiveMode(context);
        }
        MeterSdk.scheduleCollection(context);
        MeterSdk.startMeterSdkService(context);
    }
}
