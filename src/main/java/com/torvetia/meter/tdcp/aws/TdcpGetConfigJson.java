/*
 * Parses a server config reply and routes each entry of its "param" object to a store chosen by
 * the entry's name. EULA keys go to the EULA helper, names ending in "_links" to multilanguage
 * link storage, names ending in "_array" to string-list params, and all others to scalar param
 * verification. updateOdmConfig parses the reply, hands "param" to updateOdmConfigParams, then
 * calls MeterSdk.schedulePosting and dynamicIntervalSp. The listener sees every name before it is
 * stored. The other helpers pull params, links, EULAs or privacy policies out of a name array
 * without saving them.
 */
package com.torvetia.meter.tdcp.aws;

import android.content.Context;
import android.text.TextUtils;

import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.eula.PrivacyPolicy;
import com.torvetia.meter.eula.PrivacyPolicyUtil;
import com.torvetia.meter.tdcp.ConfigChangeListener;
import com.torvetia.meter.utilities.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkJson;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.links.MultilanguageLink;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.JSONArrayUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParam;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdkservice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A single shared instance is created eagerly and returned by getInstance, although the public
 * constructor also allows separate instances.
 */
public class TdcpGetConfigJson {

    private static final TdcpGetConfigJson instance = new TdcpGetConfigJson();
    private final String LOG_TAG = "NMS:TdcpGetConfigJson";

    public static TdcpGetConfigJson getInstance() {
        return instance;
    }

    /**
     * All of these collaborators are shared singletons fetched once in the constructor, so every
     * instance of this class uses the same objects.
     */
    private final MeterSdkNames tdcpNames;
    private final LinkJson linkJson;
    private final LinkUtils linkUtils;
    private final MeterSdkParams params;
    private final JSONArrayUtil jsonArrayUtil;
    private final EulaUtil eulaUtil;
    private final PrivacyPolicyUtil privatePolicyUtil;
    private final LocaleUtils localeUtils;

    public TdcpGetConfigJson() {
        tdcpNames = MeterSdkNames.getInstance();
        linkJson = LinkJson.getInstance();
        linkUtils = LinkUtils.getInstance();
        params = MeterSdkParams.getInstance();
        jsonArrayUtil = JSONArrayUtil.getInstance();
        eulaUtil = EulaUtil.getInstance();
        privatePolicyUtil = PrivacyPolicyUtil.getInstance();
        localeUtils = LocaleUtils.getInstance();
    }

    private final String NOT_IMPLEMENTED = "Not Implemented";
    private final String UPDATE_ODM_CONFIG_ = "updateOdmConfig - data: ";
    private final String UPDATE_ODM_CONFIG_NO_PARAM = "updateOdmConfig: No 'param' elements present in config file.";
    private final String UPDATE_ODM_CONFIG_NO_SET_PARAM = "updateOdmConfig: No 'setParam' element present in config file.";
    private final String UPDATE_ODM_CONFIG_TOTAL_PARAMS = "updateOdmConfig - total params: ";
    private final String GET_PARAMS = "getParams - param: ";
    private final String EQUAL = " = ";
    private final String GET_MULTI_LANGUAGE_LINKS_TOTAL_PARAMS = "getMultiLanguageLinks - total params: ";
    private final String GET_MULTI_LANGUAGE_LINKS = "getMultiLanguageLinks - name: ";
    private final String ADD_MULTI_LANGUAGE_LINKS = "addMultiLanguageLinks - name: ";
    private final String UPDATE_THIRD_PARTY_LIST = "updateThirdPartyList - data: ";
    private final String CONVERTED_COUNTRY_CODE_PARAM = "converted x-odm-country-code param to: ";

    /**
     * A type of 1 loads the single-link resource and any other value loads the multi-link one.
     * Every creation-time placeholder is replaced with the current epoch milliseconds. On failure
     * it returns s, which is the unreplaced text if reading succeeded or null if reading failed.
     */
    public String getFakeMessage(Context context, int type) {
        String s = null;
        String s2;
        try {
            FileUtil fileUtil = FileUtil.getInstance();
            if (type == 1) {
                s = fileUtil.getData(context, R.raw.fake_message_eula_link);
            } else {
                s = fileUtil.getData(context, R.raw.fake_message_eula_links);
            }
            s2 = s.replace(CREATION_TIME_KEY, Long.toString(System.currentTimeMillis()));
        } catch (Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(LOG_TAG, "Exception", e);
            return s;
        }
        return s2;
    }

    /**
     * Passes replyOk as true, so a reply without "param" is logged at error level rather than
     * debug.
     */
    public boolean updateOdmConfig(Context context, String endpoint, String replyData, ConfigChangeListener listener) {
        return updateOdmConfig(context, endpoint, replyData, true, listener);
    }

    /**
     * replyOk only chooses the log level for a missing "param". Because updateOdmConfigParams is
     * called with false, this returns false when "param" has at least one entry. It returns true
     * when "param" is empty, missing or null, or when any exception occurs.
     */
    public boolean updateOdmConfig(Context context, String endpoint, String replyData, boolean replyOk, ConfigChangeListener listener) {
        boolean result = true;

        try {
            FDL.d(LOG_TAG, UPDATE_ODM_CONFIG_, replyData);

            // nextValue reads only the first JSON value. A top-level array or string makes the
            // cast throw. That is caught below, so the scheduling calls are skipped.
            Object obj = new JSONTokener(replyData).nextValue();
            JSONObject jsonObject = (JSONObject) obj;
            // isNull is true both when the key is absent and when it holds JSON null, and both
            // cases take the no-param branch.
            if (!jsonObject.isNull("param")) {
                result = updateOdmConfigParams(context, jsonObject.getJSONObject("param"), listener, false);
            } else {
                if (replyOk) {
                    FDL.e(LOG_TAG, UPDATE_ODM_CONFIG_NO_SET_PARAM);
                } else {
                    FDL.d(LOG_TAG, UPDATE_ODM_CONFIG_NO_SET_PARAM);
                }
                result = true;
            }

            // Runs for every reply that parsed as an object, whether or not "param" was present.
            // It is skipped if any param entry threw.
            MeterSdk.schedulePosting(context, endpoint, LOG_TAG);
            MeterSdk.dynamicIntervalSp(context);

            return result;

        } catch (Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(LOG_TAG, "Exception", e);
        }
        // Reached only after an exception, so failures are reported to the caller as success.
        return true;
    }

    /**
     * Entries are visited in the JSONObject's key order. A JSONException on any entry aborts the
     * rest, while entries already handled stay stored. It returns true for a null or empty object,
     * because names() yields null when there are no mappings, and returns replyOk otherwise.
     */
    boolean updateOdmConfigParams(Context context, JSONObject obj, ConfigChangeListener listener, boolean replyOk) throws JSONException {
        int i;
        int total;
        String paramName;

        if (obj != null) {
            // the names are individual param names
            JSONArray names = obj.names();
            if (names == null) {
                return true;
            }
            total = names.length();
            FDL.d(LOG_TAG, UPDATE_ODM_CONFIG_TOTAL_PARAMS + total);
            for (i = 0; i < total; i++) {
                paramName = names.getString(i);
                // The listener fires for every name before dispatch, including a country code that
                // is then skipped because one is already stored.
                listener.onChange(context, paramName, obj);

                // Both spellings count as EULA lists. This test must come before the "_links"
                // suffix test, since "eula_links" also ends with "_links".
                if (((0 == paramName.compareTo("eula_links")) ||
                        (0 == paramName.compareTo("eulaLinks")))) {
                    List<Eula> eulas = eulaUtil.getEulas(context, obj.getJSONArray(paramName));
                    eulaUtil.saveEULALinks(context, eulas);
                } else if (paramName.endsWith("_links")) {
                    // The privacy policy value is read as text and re-parsed, so it may be a JSON
                    // array or a string holding array text. Other link lists must already be JSON
                    // arrays.
                    List<MultilanguageLink> links = (0 == paramName.compareTo("privacy_policy_links"))
                            ? getMultiLanguageLinkPP(obj, paramName)
                            : getMultiLanguageLinks(obj, paramName);
                    // An empty list saves nothing, so earlier stored links for that name are left
                    // as they were.
                    addMultiLanguageLinks(context, paramName, links);
                } else if (paramName.endsWith("_array")) {
                    List<String> stringList = jsonArrayUtil.toStringList(obj, paramName);
                    params.setParamValues(context, paramName, stringList);
                } else {
                    // The country code is written only once: an existing stored value wins over
                    // any later reply. A digit-only value such as "44" is treated as a calling
                    // code and converted. If the conversion throws, the raw digits are stored
                    // instead.
                    if (0 == paramName.compareTo("x-odm-country-code")) {
                        // See if there is already a country code set.
                        // If there is a country code already set then original country code has
                        // has already been set and should not be overridden
                        String currentCountryCode =
                                params.getStringPref(context, "x-odm-country-code");
                        // continue skips only this entry; the remaining names are still processed.
                        if (!TextUtils.isEmpty(currentCountryCode)) {
                            continue;
                        }
                        String replyDataStr = obj.getString(paramName);
                        // Empty strings are ignored and never overwrite a stored value.
                        if (replyDataStr.length() > 0) {
                            if (TextUtils.isDigitsOnly(replyDataStr)) {
                                try {
                                    // This is a country calling code (which in this context is a
                                    // numerical string).
                                    // Determine the country locale code.
                                    replyDataStr = localeUtils.getCountryLocaleCodeInstanceWithCountryCallingCode(replyDataStr);
                                    FDL.d(LOG_TAG, CONVERTED_COUNTRY_CODE_PARAM + replyDataStr);
                                } catch (Exception e) {
                                    ExceptionUtil.getInstance();
                                    FDL.e(LOG_TAG, "Exception", e);
                                }
                            }
                            params.verifyTagValue(context, paramName, replyDataStr);
                        }
                    } else {
                        // getString coerces numbers and booleans to their text form, so non-string
                        // values are stored as text.
                        String replyDataStr = obj.getString(paramName);
                        if (replyDataStr.length() > 0) {
                            params.verifyTagValue(context, paramName, replyDataStr);
                        }
                    }
                }
            }
            return replyOk;
        } else {
            FDL.e(LOG_TAG, UPDATE_ODM_CONFIG_NO_PARAM);
            return true;
        }
    }

    public boolean updateThirdPartyList(Context context, String replyData) {
        FDL.d(LOG_TAG, UPDATE_THIRD_PARTY_LIST + replyData);
        try {
            Exception e = new Exception(NOT_IMPLEMENTED);
            throw e;
        } catch (Exception e) {
            ExceptionUtil.getInstance();
            FDL.e(LOG_TAG, "Exception", e);
        }
        return true;
    }

    /**
     * Collects every entry except names ending in "_links" and "eulaLinks", so "_array" entries
     * are included with their JSON text as the value. The StringBuilder is cleared and reused for
     * each log line. A null names array yields an empty list.
     */
    List<MeterSdkParam> getParams(JSONObject obj, JSONArray names) throws JSONException {
        StringBuilder stringBuilder = new StringBuilder();
        List<MeterSdkParam> paramList = new ArrayList<>();

        if (names == null) {
            return paramList;
        }

        int total = names.length();
        for (int i = 0; i < total; i++) {
            String paramName = names.getString(i);
            if (!paramName.endsWith("_links") &&
                    (0 != paramName.compareTo("eulaLinks"))) {
                String paramValue = obj.getString(paramName);
                MeterSdkParam param = new MeterSdkParam(paramName, paramValue, -1L, -1);
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(GET_PARAMS);
                stringBuilder.append(paramName);
                stringBuilder.append(EQUAL);
                stringBuilder.append(paramValue);
                FDL.d(LOG_TAG, stringBuilder.toString());
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * Builds a map from link name to parsed links. "privacy_policy_links" goes through the
     * string-reparse path, and other "_links" names go through the array path. "eula_links" is
     * excluded, and "eulaLinks" never matches the suffix.
     */
    Map<String, List<MultilanguageLink>> getMultiLanguageLinks(JSONObject obj, JSONArray names)
            throws JSONException {
        Map<String, List<MultilanguageLink>> list = new HashMap<>();

        if (names == null) {
            return list;
        }

        int total = names.length();
        FDL.d(LOG_TAG, GET_MULTI_LANGUAGE_LINKS_TOTAL_PARAMS + total);
        for (int i = 0; i < total; i++) {
            String name = names.getString(i);
            if (0 == name.compareTo("privacy_policy_links")) {
                List<MultilanguageLink> links = getMultiLanguageLinkPP(obj, name);
                list.put(name, links);
            } else if (name.endsWith("_links") &&
                    (0 != name.compareTo("eula_links"))) {
                List<MultilanguageLink> links = getMultiLanguageLinks(obj, name);
                list.put(name, links);
            }
        }
        return list;
    }

    /**
     * If both EULA spellings are present, the EULAs from both are concatenated into one list.
     */
    List<Eula> getEulas(Context context, JSONObject obj, JSONArray names) throws JSONException {
        List<Eula> list = new ArrayList<>();
        if (names == null) {
            return list;
        }
        int total = names.length();
        FDL.d(LOG_TAG, UPDATE_ODM_CONFIG_TOTAL_PARAMS + total);
        for (int i = 0; i < total; i++) {
            String name = names.getString(i);
            if ((0 == name.compareTo("eula_links")) ||
                    (0 == name.compareTo("eulaLinks"))) {
                JSONArray jsonArray = obj.getJSONArray(name);
                list.addAll(eulaUtil.getEulas(context, jsonArray));
            }
        }
        return list;
    }

    /**
     * Requires a "createTime" long in the same object whenever "privacy_policy_links" is present.
     * If it is missing, getLong throws a JSONException.
     */
    List<PrivacyPolicy> getPrivatePolicies(JSONObject obj, JSONArray names) throws JSONException {
        List<PrivacyPolicy> list = new ArrayList<>();
        if (names == null) {
            return list;
        }
        int total = names.length();
        FDL.d(LOG_TAG, UPDATE_ODM_CONFIG_TOTAL_PARAMS + total);
        for (int i = 0; i < total; i++) {
            String name = names.getString(i);
            if (0 == name.compareTo("privacy_policy_links")) {
                JSONArray jsonArray = new JSONArray(obj.getString(name));
                list.addAll(privatePolicyUtil.getPrivacyPolicy(obj.getLong("createTime"), jsonArray));
            }
        }
        return list;
    }

    /**
     * Each array element is turned back into JSON text and parsed by linkJson.fromJSON. A value
     * that is not a JSON array throws a JSONException.
     */
    public List<MultilanguageLink> getMultiLanguageLinks(JSONObject obj, String name) throws JSONException {
        JSONArray jsonArray = obj.getJSONArray(name);
        int total = jsonArray.length();
        FDL.d(LOG_TAG, GET_MULTI_LANGUAGE_LINKS + name + " array size: " + total);
        List<MultilanguageLink> list = new ArrayList<MultilanguageLink>();
        for (int i = 0; i < total; i++) {
            String link = jsonArray.get(i).toString();
            list.add(linkJson.fromJSON(link));
        }
        return list;
    }

    /**
     * Unlike the variant above, it accepts either a real JSON array or a string containing array
     * text, because getString yields array text in both cases.
     */
    public List<MultilanguageLink> getMultiLanguageLinkPP(JSONObject obj, String name) throws JSONException {
        JSONArray jsonArray = new JSONArray(obj.getString(name));
        int total = jsonArray.length();
        FDL.d(LOG_TAG, GET_MULTI_LANGUAGE_LINKS + name + " array size: " + total);
        List<MultilanguageLink> list = new ArrayList<MultilanguageLink>();
        for (int i = 0; i < total; i++) {
            String link = jsonArray.get(i).toString();
            list.add(linkJson.fromJSON(link));
        }
        return list;
    }

    /**
     * Saves links only when the list is non-empty; the count is logged either way.
     */
    private void addMultiLanguageLinks(Context context, String name, List<MultilanguageLink> links)
            throws JSONException {
        int total = links.size();
        FDL.d(LOG_TAG, ADD_MULTI_LANGUAGE_LINKS + name + " array size: " + total);
        if (!links.isEmpty()) {
            linkUtils.saveMultilanguageLinks(context, name, links);
        }
    }

    /**
     * The placeholder that getFakeMessage replaces in the raw fake-message resources.
     */
    private final String CREATION_TIME_KEY = "#CREATION_TIME";

}
