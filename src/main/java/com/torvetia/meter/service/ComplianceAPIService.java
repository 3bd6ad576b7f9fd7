/*
 * Sends the meter's changed device parameters to a compliance endpoint. postCompliance chooses the
 * business unit and URL from the companion-mode flag, stops early if the URL or the panelist id is
 * missing, and filters the given parameters against values saved in MeterSdkParams preferences
 * under each parameter key. It saves the new values as it filters. It then fills the object from
 * ComplianceRequest.getInstance() with device identifiers and the filtered list, adds extra
 * headers in companion mode, and hands URL, headers and body to the repository.
 */
package com.torvetia.meter.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.torvetia.meter.models.compliance.ComplianceRequest;
import com.torvetia.meter.models.compliance.ParamItem;
import com.torvetia.meter.repository.ComplianceRepository;
import com.torvetia.meter.retrofit.RetrofitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;

public class ComplianceAPIService {
    private final String LOG_TAG = "Compliance API";
    private final String URI_IS_NULL = "URI is null or empty!";

    private final ComplianceRepository complianceRepository;

    public ComplianceAPIService(ComplianceRepository complianceRepository) {
        this.complianceRepository = complianceRepository;
    }

    /**
     * parameterList must not be null, since the loop below iterates it; null items in it are
     * skipped.
     */
    public void postCompliance(Context ctx, List<ParamItem> parameterList, boolean shouldPostAllOnChange) {
        final boolean isCompanionMode = MeterSdkParams.getInstance().getBoolPref(ctx, "companion_mode", false);

        String mBusinessUnit;
        String complianceUrl;

        // Companion mode uses the fixed business unit "NCA" and a URL stored in preferences
        // instead of LinkUtils link selection.
        if (!isCompanionMode) {
            mBusinessUnit = MeterSdk.getBusinessUnit(ctx);
            complianceUrl = LinkUtils.getInstance().selectLink(ctx, "compliance_endpoint_links", true);
        } else {
            mBusinessUnit = "NCA";
            complianceUrl = MeterSdkParams.getInstance().getStringPref(ctx, "compliance_url", "");
        }

        // Returning here, before the filtering loop, leaves the saved parameter values untouched,
        // so a later call still sees them as changed.
        if (TextUtils.isEmpty(complianceUrl)) {
            FDL.e(LOG_TAG, URI_IS_NULL, new Exception("Compliance API url not found"));
            return;
        }

        final String mPanelistId = MeterSdkParams.getInstance().getStringPref(ctx, "panelist_id", "");
        // Without a panelist id nothing is saved or posted, which also keeps the saved values
        // unchanged for a later call.
        if (mPanelistId.isEmpty()) {
            return;
        }

        List<ParamItem> parameterList1 = new ArrayList<>();
        for (ParamItem param : parameterList) {
            if (param != null) {
                // In change-only mode, with saved value "1", an item with value "1" is skipped,
                // while value "2" is saved and queued; the preference is written before the post,
                // and its outcome is not checked.
                if (!shouldPostAllOnChange) {
                    final String savedValue = MeterSdkParams.getInstance().getStringPref(ctx, param.getParameterKey(), "");
                    if (!savedValue.equals(param.getParameterValue())) {
                        MeterSdkParams.getInstance().putStringPref(ctx, param.getParameterKey(), param.getParameterValue());
                        parameterList1.add(param);
                    }
                } else {
                    MeterSdkParams.getInstance().putStringPref(ctx, param.getParameterKey(), param.getParameterValue());
                    parameterList1.add(param);
                }
            }
        }
        // When no item changed, no request is sent.
        if (parameterList1.isEmpty()) return;
        parameterList = parameterList1;

        final String mCountryCode = LocaleUtils.getInstance().getCountryCode(ctx);
        final String mHardwareId = Utility.getHardwareID(ctx);
        final String mHouseholdId = MeterSdkParams.getInstance().getStringPref(ctx, "household_id", "");
        // mobile_id falls back to the hardware ID when no mobile id is stored.
        final String mMobileId = MeterSdkParams.getInstance().getStringPref(ctx, "mobile_id", mHardwareId);
        final String mOsVersion = Build.VERSION.RELEASE;
        final String mMeterVersion = MeterSdkParams.getInstance().getStringPref(ctx, "meter_version");
        final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        ComplianceRequest requestObject = ComplianceRequest.getInstance()
                .setHardwareId(mHardwareId)
                .setOsVersion(mOsVersion)
                .setMeterVersion(mMeterVersion)
                .setBusinessUnit(mBusinessUnit)
                .setCountryCode(mCountryCode)
                .setMobileId(mMobileId)
                .setHouseholdId(mHouseholdId)
                .setPanelistId(mPanelistId)
                .setParameterList(parameterList);

        // In companion mode the Android ID and meter version are added under both hyphen and
        // underscore spellings of the header name.
        Map<String, String> headerMap = RetrofitUtils.getHeaders(ctx);
        if (isCompanionMode) {
            headerMap.put("x-odm-android-id", androidId);
            headerMap.put("x-odm-android_id", androidId);
            headerMap.put("x-odm-meter-version", "1.1");
            headerMap.put("x-odm-meter_version", "1.1");
            headerMap.put("x-odm-business-unit", "NCA");
        }

        complianceRepository.postCompliance(complianceUrl, headerMap, requestObject);
    }
}
