package com.torvetia.meter.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.torvetia.meter.MeterSdkState;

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
