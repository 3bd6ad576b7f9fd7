package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.fdl.FDL;

import org.json.JSONException;

/**
 * The status message that every ack carries: the meter status as JSON object text.
 */
public class TdcpMeterStatusJson {

    private static final String TAG = "NMS:TdcpMeterStatusJson";
    private static final TdcpMeterStatusJson instance = new TdcpMeterStatusJson();

    public static TdcpMeterStatusJson getInstance() {
        return instance;
    }

    /**
     * "{}" when the status cannot be read.
     */
    public String getStatusMsg(Context context, MeterStatus meterStatus, boolean withCommandQueue,
                               boolean withAlarmRestarts, boolean withMissedOps, boolean withHeartbeat) {
        try {
            return meterStatus.getJSONStatusMessageElement(context, withCommandQueue, withAlarmRestarts, withMissedOps,
                    withHeartbeat).toString();
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
            return "{}";
        }
    }
}
