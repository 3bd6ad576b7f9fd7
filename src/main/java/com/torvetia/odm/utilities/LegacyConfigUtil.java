package com.torvetia.odm.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.LegacyUtility;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Carries the configuration of the legacy app (its encoded preferences, read through
 * LegacyUtility) into the current preferences on the legacy upgrade.
 */
public class LegacyConfigUtil {
    @NonNull
    private static final LegacyConfigUtil instance = new LegacyConfigUtil();

    @NonNull
    private final String LOG_TAG = "NMS:LegacyConfigUtil";
    // The legacy value that the upgrade needs: the server is sent the panelist's id.
    @NonNull
    private final String PANELIST_ID = "panelist_id";

    public LegacyConfigUtil() {
    }

    @NonNull
    public static LegacyConfigUtil getInstance() {
        return instance;
    }

    /**
     * Copies the legacy panelist id, when the legacy app set one, into the current preferences.
     * Returns false when the copy failed; an id the legacy app never set is not a failure (the
     * upgrade reports a missing panelist id itself).
     */
    public boolean upgradeLegacyConfig(@NonNull final Context context) {
        try {
            final String panelistId = LegacyUtility.getInstance().getStringPrefLegacy(context, PANELIST_ID, null);
            FDL.d(LOG_TAG, "upgradeLegacyConfig - panelist id set: " + (panelistId != null));
            if (panelistId != null) {
                MeterSdkParams.getInstance().putStringPref(context, PANELIST_ID, panelistId);
            }
            return true;
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
            return false;
        }
    }
}
