/*
 * Reads the server's reply to an upgrade request and walks it down tdcp, cmd and setParam. The
 * setParam object goes to TdcpGetConfigJson.updateOdmConfigParams together with
 * EulaConfigChangeListener. processUpgradeResponse returns true, meaning poll again, only when
 * that update returns false. A reply that does not look like JSON, lacks a level or fails to parse
 * gives false.
 */
package com.torvetia.meter.tdcp.aws;

import android.content.Context;

import com.torvetia.meter.tdcp.EulaConfigChangeListener;
import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TdcpSendUpgradeJson {

    private final static TdcpSendUpgradeJson instance = new TdcpSendUpgradeJson();
    private final String PROCESS_SET_PARAM_NAMES = "processSetParamNames - json: ";
    private final String PROCESS_RESPONSE_NO_TDCP = "processUpgradeResponse - no tdcp";
    private final String PROCESS_RESPONSE_NO_CMD = "processUpgradeResponse - no cmd";
    private final String PROCESS_RESPONSE_NO_SET_PARAM = "processUpgradeResponse - no setParam in json";
    private final String PROCESS_UPGRADE_RESPONSE = "processUpgradeResponse";
    private final String LOG_TAG = "NMS:TdcpSendUpgradeJson";
    private final TdcpGetConfigJson tdcpGetConfigJson = TdcpGetConfigJson.getInstance();
    private final PLVUtil plvUtil = PLVUtil.getInstance();
    private final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();

    public static TdcpSendUpgradeJson getInstance() {
        return instance;
    }

    /**
     * isNull is true both for a missing key and for an explicit null, so either one stops the walk
     * with a debug log. A top-level value that is not an object fails the cast and is caught like
     * a parse error.
     */
    public boolean processUpgradeResponse(Context context, final String upgradeResponse) {
        FDL.d(LOG_TAG, PROCESS_UPGRADE_RESPONSE);
        boolean isPollAgain = false;
        if (plvUtil.looksLikeJson(upgradeResponse)) {
            try {
                JSONObject json = (JSONObject) new JSONTokener(upgradeResponse).nextValue();
                if (!json.isNull("tdcp")) {
                    json = json.getJSONObject("tdcp");

                    if (!json.isNull("cmd")) {
                        json = json.getJSONObject("cmd");

                        if (!json.isNull("setParam")) {
                            json = json.getJSONObject("setParam");

                            isPollAgain = processSetParamNames(context, json);
                        } else
                            FDL.d(LOG_TAG, PROCESS_RESPONSE_NO_SET_PARAM);
                    } else
                        FDL.d(LOG_TAG, PROCESS_RESPONSE_NO_CMD);
                } else
                    FDL.d(LOG_TAG, PROCESS_RESPONSE_NO_TDCP);
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
        } else
            FDL.w(LOG_TAG, "looksLikeJson - does not look like JSON to me");
        return isPollAgain;
    }

    /**
     * Returns the negation of the update result, so a false from updateOdmConfigParams asks the
     * caller to poll again. Exceptions it throws propagate to processUpgradeResponse's catch.
     */
    private boolean processSetParamNames(Context context, JSONObject json) throws JSONException {
        FDL.d(LOG_TAG, PROCESS_SET_PARAM_NAMES + json);
        boolean isShouldPoll = !tdcpGetConfigJson.updateOdmConfigParams(context, json, EulaConfigChangeListener.getInstance(), false);
        return isShouldPoll;
    }
}
