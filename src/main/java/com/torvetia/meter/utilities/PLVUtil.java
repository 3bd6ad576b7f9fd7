package com.torvetia.meter.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.eula.EulaUtil;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The panelist checks of the login (PLV). The validate methods answer true when the panelist is
 * not valid.
 */
public class PLVUtil {

    private static final PLVUtil instance = new PLVUtil();

    public static PLVUtil getInstance() {
        return instance;
    }

    /**
     * True when no panelist id is stored, that is, before a login succeeded.
     */
    public boolean validatePanelist(Context context, String tag) {
        return validatePanelistTemporary(tag, MeterSdkParams.getInstance().getStringPref(context, "panelist_id"));
    }

    /**
     * True when the given panelist id, not yet stored, is empty.
     */
    public boolean validatePanelistTemporary(String tag, String panelistId) {
        boolean notValid = TextUtils.isEmpty(panelistId);
        FDL.d(tag, "panelist not valid: " + notValid);
        return notValid;
    }

    /**
     * True when the service may start without the user: the panelist is valid and the EULA is
     * accepted or skipped.
     */
    public boolean readyToStartService(Context context, String tag) {
        boolean ready = !validatePanelist(context, tag) && EulaUtil.getInstance().isEulaAcceptedOrSkipped(context);
        FDL.d(tag, "ready to start service: " + ready);
        return ready;
    }

    /**
     * Forgets the panelist: the stored id and the EULA's acceptance, so that the user signs in
     * and accepts the EULA again.
     */
    public void invalidatePanelist(Context context) {
        MeterSdkParams.getInstance().putStringPref(context, "panelist_id", null);
        EulaUtil.getInstance().clearEulaFlags(context);
    }

    /**
     * Whether the server unregistered (or reset) this meter: it is in the unregistered state after
     * having been registered. A meter that was never registered is not.
     */
    public boolean isUnregistered(Context context, MeterSdkState state) {
        return state == MeterSdkState.ODM_METER_STATE_UNREGISTER && MeterStateUtil.getInstance().meterWasRegistered(context);
    }

    /**
     * Whether the text is a JSON object or array at first sight.
     */
    public boolean looksLikeJson(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }
}
