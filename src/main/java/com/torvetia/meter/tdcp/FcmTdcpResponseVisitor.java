package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;

import com.torvetia.meter.MeterSdkWrapperConstants;

import java.net.HttpURLConnection;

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
     * @param responseCode
     * @param restartClient
     */
    @Override
    public void visit(Context context, Handler responseHandler, String response, TdcpCommand tdcpCommand, int tag, int responseCode, Boolean restartClient) {
        // The base handling runs first. If it throws, the token below is not recorded.
        super.visit(context, responseHandler, response, tdcpCommand, tag, responseCode, restartClient);
        // Recorded once the server has taken it, so a failed send is tried again.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            this.params.putStringPref(context, "fcm_token_report", this.token);
        }
    }
}
