/*
 * Fetches and records privacy-policy files for the device's current locale language. A shared
 * instance is built at class load and takes its collaborators from their own singletons.
 * getPrivacyPolicy turns a JSON array into PrivacyPolicy objects that all carry one version.
 * savePrivacyPolicyLinks keeps the entries for the locale language whose version differs from the
 * stored one, starts their downloads and stores them as JSON strings. Every download passes
 * through downloadPrivacyPolicyFiles, which does nothing without a connection.
 */
package com.torvetia.meter.eula;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.retrofit.RetroFitServices;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.JSONArrayUtil;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class PrivacyPolicyUtil {


    /**
     * Created in the static block, so it exists before getInstance can run. The public constructor
     * can still make further instances.
     */
    private static final PrivacyPolicyUtil instance;

    public static final String DEFAULT_PRIVACY_VERSION = "20140801";

    public static final String DEFAULT_PRIVACY_NAME = "_privacy.html";

    private final String LOG_TAG = "NMS:PrivacyPolicyUtil";

    private final EulaNames eulaNames = EulaNames.getInstance();

    private final MeterSdkParams mParams;

    private final LinkUtils linkUtils;

    private final EulaUtil eulaUtil;

    private final JSONArrayUtil jsonArrayUtil;

    private final NetworkUtil networkUtil;

    static {
        instance = new PrivacyPolicyUtil();
    }

    public static PrivacyPolicyUtil getInstance() {
        return instance;
    }

    public PrivacyPolicyUtil() {
        mParams = MeterSdkParams.getInstance();
        linkUtils = LinkUtils.getInstance();
        eulaUtil = EulaUtil.getInstance();
        jsonArrayUtil = JSONArrayUtil.getInstance();
        networkUtil = NetworkUtil.getInstance();
    }

    public void getDefaultPrivacyPolicy(Context context) {
        String privacyLink = linkUtils.selectLink(context, "privacy_policy_download_links", eulaUtil.getLocale(context, false));
        downloadPrivacyPolicyFiles(context, privacyLink, DEFAULT_PRIVACY_VERSION);
    }

    /**
     * Skips silently when no connection is available, and nothing here queues a retry. File name
     * and country both come from the current locale, so language "fr" saves as "fr_privacy.html".
     */
    private void downloadPrivacyPolicyFiles(Context context, String privacyPolicyLink, String version) {
        if (networkUtil.isConnectionAvailable(context)) {
            RetroFitServices retroFitServices = new RetroFitServices();
            retroFitServices.getPrivacyFiles(context, privacyPolicyLink, getPrivacyFileName(context), version, eulaUtil.getLocale(context, false).getCountry());
        }
    }

    public void savePrivacyPolicyLinks(Context context, List<PrivacyPolicy> privacyPolicyList) {
        final String SAVE = "savePRIVACYPOLICYLinks - total: ";
        FDL.d(LOG_TAG, SAVE + privacyPolicyList.size());

        // The stored version to compare against. When unset, it falls back to the locale language
        // followed by DEFAULT_PRIVACY_VERSION.
        String localVersion = mParams.getStringPref(context, "privacy.policy.version", eulaUtil.getLocale(context, false).getLanguage() + DEFAULT_PRIVACY_VERSION);
        Set<String> privacyPolicySet = new HashSet<>();
        // Only entries for the current locale language with a differing version are kept and
        // downloaded. The HashSet collapses entries whose JSON is identical.
        for (PrivacyPolicy privacyPolicy : privacyPolicyList) {
            if (privacyPolicy.getLanguage().equals(eulaUtil.getLocale(context, false).getLanguage())) {
                if (!privacyPolicy.getVersion().equals(localVersion)) {
                    privacyPolicySet.add(privacyPolicy.toJSON().toString());
                    downloadPrivacyPolicyFiles(context, privacyPolicy.getLink(), privacyPolicy.getVersion());
                }
            }
        }

        // Stores only the entries selected above, so an empty set is passed when none qualify.
        mParams.setParamValues(context, "privacy.policy.links", privacyPolicySet);
    }

    public String getPrivacyFileName(Context context) {
        return eulaUtil.getLocale(context, false).getLanguage() + DEFAULT_PRIVACY_NAME;
    }

    /**
     * Checks whether the link names a file for the current language. For example, language "fr"
     * matches ".../fr_privacy.html" through the substring "fr_".
     */
    public boolean checkLangFromLocalPP(Context context, String newLink) {
        return newLink.contains(eulaUtil.getLocale(context, false).getLanguage() + "_");
    }

    /**
     * Every entry gets String.valueOf(version), so 42 becomes "42" whatever version the JSON held.
     * A non-object element makes getJSONObject throw, and that exception reaches the caller. The
     * StringBuilder is cleared and reused for each debug line.
     */
    public List<PrivacyPolicy> getPrivacyPolicy(long version, JSONArray jsonArray) throws JSONException {
        String GET_PRIVACY_POLICY = "getPrivacyPolicy: ";
        final String GET_PRIVACY_POLICY_SIZE = "getPrivacyPolicy array size: ";
        int total = jsonArray.length();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(GET_PRIVACY_POLICY_SIZE).append(total);
        FDL.d(LOG_TAG, stringBuilder.toString());

        List<PrivacyPolicy> result = new ArrayList<>();
        PrivacyPolicy pp;
        for (int i = 0; i < total; ++i) {
            pp = PrivacyPolicy.fromJSON(jsonArray.getJSONObject(i));
            pp.setVersion(String.valueOf(version));
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(GET_PRIVACY_POLICY).append(pp.toJSON());
            FDL.d(LOG_TAG, stringBuilder.toString());
            result.add(pp);
        }

        return result;
    }
}
