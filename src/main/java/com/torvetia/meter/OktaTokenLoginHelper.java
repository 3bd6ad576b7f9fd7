package com.torvetia.meter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.torvetia.meter.tdcp.TdcpSendInitDeviceMsg;

import java.util.List;

/**
 * The login of the iTAM markets, which sign in through the panel web app (LoginHelperFactory's
 * classes[1]) rather than the sign-in screen, and whose meter collects nothing. The page's token
 * goes to the server in the device init message; its reply's panelist, device and country are
 * kept, and with no EULA to accept the meter registers at once.
 */
public class OktaTokenLoginHelper extends LoginHelperBase {

    /**
     * The device init message with the page's token; mobileID is the app's package name.
     */
    @Override
    public void processCredentialsRequest(Context context, Handler handler, MeterUIInteractions mui,
                                          String mobileID, String username, String password, String jwtToken) {
        this.handler = handler;
        new TdcpSendInitDeviceMsg().start(context, handler, mobileID, username, jwtToken);
    }

    /**
     * The wrapper hands the reply's panelist id as the last argument.
     */
    @Override
    public void handleAckInitResponse(Context context, String selectedMobileID, String responseBody) {
        params.putStringPref(context, "panelist_id", responseBody);
    }

    /**
     * Keeps the device's mobile id (when the reply names one) and the country, then registers the
     * meter (the REG event), as accepting the EULA does in the other markets.
     */
    @Override
    public void processAckInit(Context context, MeterUIInteractions meterUIInteractions, String requestBody,
                               List<String> pendingMobileIDList) {
        params.putStringPref(context, "mobile_id",
                pendingMobileIDList != null && pendingMobileIDList.size() == 1 ? pendingMobileIDList.get(0) : null);
        if (requestBody != null && !requestBody.isEmpty()) {
            params.putStringPref(context, "x-odm-country-code", requestBody);
        }
        context.sendBroadcast(new Intent(MeterSdkWrapperIntents.getInstance().SET_FSM_STATE)
                .putExtra("meter_state", MeterEngineStateMachine.FSM_EVENTS.REG.ordinal()));
    }

    @Override
    public Class getSignInActivityClass() {
        return LoginHelperFactory.getInstance().classes[1];
    }

    @Override
    public Class getMainServiceClass() {
        return LoginHelperFactory.getInstance().classes[2];
    }

    @Override
    public String getBusinessUnit() {
        return "iTAM";
    }
}
