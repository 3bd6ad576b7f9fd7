/*
 * Decides whether a changed config brings new EULA links. onChange acts only when the stored
 * preference process_eula_update_on_upgrade is true, which setEulaUpdateOnUpgrade sets, and only
 * for the eula_links or eulaLinks field. It then compares the links in the new config with those
 * saved in preferences and sets the public eulaUpdateOnUpgrade flag when they differ. Nothing in
 * this class sets that flag back to false.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;

import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;

import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class EulaConfigChangeListener extends ConfigChangeListener {

    private final String TAG = "NMS:EulaConfigChangeListener";

    private final String PROCESS_EULA_UPDATE_ON_UPGRADE = "process_eula_update_on_upgrade";
    private final String NOT_EQUAL = " != ";

    private final MeterSdkNames tdcpNames;
    private final MeterSdkParams params;
    private final EulaUtil eulaUtil;
    private static final EulaConfigChangeListener instance = new EulaConfigChangeListener();

    /**
     * Starts false and is only ever set to true in this class.
     */
    public boolean eulaUpdateOnUpgrade = false;

    /**
     * Constructor
     */
    public EulaConfigChangeListener() {
        this.tdcpNames = MeterSdkNames.getInstance();
        this.params = MeterSdkParams.getInstance();
        this.eulaUtil = EulaUtil.getInstance();
    }

    public static EulaConfigChangeListener getInstance() {
        return instance;
    }

    @Override
    public void onChange(Context context, String name, JSONObject value) {
        if (this.eulaUpdateOnUpgrade(context)) {
            // Both spellings of the field name are accepted.
            if (name.compareTo("eula_links") == 0 || name.compareTo("eulaLinks") == 0) {
                boolean isEulaChanged = this.isEulaChanged(context, name, value);
                if (isEulaChanged) {
                    this.eulaUpdateOnUpgrade = true;
                }
            }
        }
    }

    private boolean isEulaChanged(Context context, String name, JSONObject value) {
        try {
            JSONArray jsonArray = value.getJSONArray(name);
            List<Eula> configEulaList = eulaUtil.getEulas(context, jsonArray);
            List<Eula> preferenceEulaList = eulaUtil.loadEULALinks(context);

            // Different counts mean a change; for example, 2 links in the config against 3 saved
            // returns true without comparing versions.
            int count = configEulaList.size();
            int preferenceEulaListCount = preferenceEulaList.size();

            if (count != preferenceEulaListCount) {
                FDL.d(TAG, count + NOT_EQUAL + preferenceEulaListCount);
                return true;
            }

            for (int i = 0; i < count; i++) {
                Eula eulaConfig = configEulaList.get(i);
                Eula eulaPreference = preferenceEulaList.get(i);

                // Lists are compared by position, and a pair where either version is null is
                // skipped, so it never counts as a change.
                if (eulaConfig.getVersion() != null && eulaPreference.getVersion() != null) {
                    if (eulaConfig.getVersion().compareTo(eulaPreference.getVersion()) != 0) {
                        FDL.d(TAG, eulaConfig.getVersion() + NOT_EQUAL + eulaPreference.getVersion());
                        return true;
                    } else {
                        FDL.d(TAG, eulaConfig.getVersion());
                    }
                }
            }

            return false;

        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
            // Any failure, such as the field missing from value, is treated as a change.
            return true;
        }
    }

    /**
     * Enables onChange's checks by persisting the flag in preferences, so the setting outlives
     * this object.
     */
    void setEulaUpdateOnUpgrade(Context context) {
        this.params.putBoolPref(context, PROCESS_EULA_UPDATE_ON_UPGRADE, true);
    }

    private boolean eulaUpdateOnUpgrade(Context context) {
        return this.params.getBoolPref(context, PROCESS_EULA_UPDATE_ON_UPGRADE);
    }
}
