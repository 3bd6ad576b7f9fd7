package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;

import com.torvetia.meter.MeterSdkWrapperConstants;

import nielsen.metersdk.utilities.MeterSdkParams;

public class FcmTdcpResponseVisitor extends TdcpResponseVisitor {

    private final MeterSdkParams params;
    private final MeterSdkWrapperConstants meterSdkWrapperConstants;

    private final String token;

    /**
     * Constructor
     * @param token
     */
    public FcmTdcpResponseVisitor(String token) {
        this.params = MeterSdkParams.getInstance();
        this.meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
        this.token = token;
    }

    /**
     * visit
     * @param context
     * @param responseHandler
     * @param response
     * @param tdcpCommand
     * @param tag
     * @param delayInSeconds
     * @param restartClient
     */
    @Override
    public void visit(Context context, Handler responseHandler, String response, TdcpCommand tdcpCommand, int tag, int delayInSeconds, Boolean restartClient) {
        // The base handling runs first. If it throws, the token below is not recorded.
        super.visit(context, responseHandler, response, tdcpCommand, tag, delayInSeconds, restartClient);
        // Recorded after every response this visitor handles, whatever the response text says.
        this.params.putStringPref(context, "fcm_token_report", this.token);
    }
}
