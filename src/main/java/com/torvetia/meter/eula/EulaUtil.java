/*
 * Holds the EULA state machine for the meter: reads and writes acceptance, refusal, shown and
 * full-status preferences, chooses which EULA to show, downloads EULA pages and works out the
 * locale for localized strings. Preferences through MeterSdkParams are the shared state; most
 * public methods read or write the same keys, so the order of calls matters. A typical path is
 * getEulas, which downloads each page to set its multipage flag, then saveEULALinks, then
 * loadEULALinks or getDefaultEula, then selectEula and setSelectedEula. acceptEula, refuseEula and
 * updateEula then change the flags, and reportEulaStatus records and posts the final status.
 * getLocale and the getString/getText helpers read the selected EULA that is held in memory.
 */
package com.torvetia.meter.eula;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.tdcp.EulaStatusTdcpResponseVisitor;
import com.torvetia.meter.tdcp.PlvResponses;
import com.torvetia.meter.tdcp.TdcpCommand;
import com.torvetia.meter.tdcp.TdcpSendPost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.JSONArrayUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.SimpleEulaUtil;
import nielsen.metersdk.utilities.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Eager singleton whose only mutable instance state is mSelectedEula; everything else lives in
 * preferences or in other singletons.
 */
public class EulaUtil {

    private final static EulaUtil instance = new EulaUtil();
    private final String LOG_TAG = "NMS:EulaUtil";
    /**
     * Other singletons are fetched once when the instance is built, so these fields always point
     * to the same shared helpers.
     */
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final JSONArrayUtil jsonArrayUtil = JSONArrayUtil.getInstance();
    private final EulaNames eulaNames = EulaNames.getInstance();
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final MeterSdkParams mParams = MeterSdkParams.getInstance();
    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    private final SimpleEulaUtil simpleEulaUtil = SimpleEulaUtil.getInstance();

    public static EulaUtil getInstance() {
        return instance;
    }

    public boolean isEulaAccepted(final Context requestContext) {
        return simpleEulaUtil.isEulaAccepted(requestContext);
    }

    /**
     * Defaults to false when the key has never been written; clearEulaFlags and
     * clearEulaFlagsOnUpdate both reset it to false.
     */
    public boolean isEulaShown(final Context requestContext) {
        return mParams.getBoolPref(requestContext, "eula.2014_shown", false);
    }

    public boolean isEulaAcceptedOrSkipped(final Context requestContext) {
        // regardless EULA accepted state: if it's okta login - EULA dialog is skipped
        final LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        // Compared by reference against the factory's token login helper, so only that exact
        // instance bypasses the acceptance check.
        return (loginHelperFactory.getLoginHelper() == loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER) ||
                simpleEulaUtil.isEulaAccepted(requestContext);
    }

    /**
     * True if the accepted flag is set or a non-empty version date string is stored.
     */
    public boolean wasEulaAcceptedBefore(final Context requestContext) {
        final String eulaVersionWasAccepted = mParams.getStringPref(requestContext, "eula.version.date");
        // Null and "" both count as no stored date, so after clearEulaFlags this returns false,
        // while clearEulaFlagsOnUpdate leaves the date and keeps it true.
        return mParams.getBoolPref(requestContext, "eula.accepted") || !TextUtils.isEmpty(eulaVersionWasAccepted);
    }

    public boolean isEulaUpdated(final Context requestContext) {
        // True only in the state that clearEulaFlagsOnUpdate creates: acceptance cleared, but the
        // version date from an earlier acceptance is still stored.
        return !simpleEulaUtil.isEulaAccepted(requestContext) && wasEulaAcceptedBefore(requestContext);
    }

    /**
     * These values are stored under eula.full.status by reportEulaStatus and clearEulaFlags and
     * are returned by getEulaFullStatus; some are package-private.
     */
    public final String EULA_NOT_SHOWN = "not_shown";
    public final String EULA_SHOWN = "shown";
    public final String EULA_ACCEPTED = "accepted";
    final String EULA_REJECTED = "rejected";
    public final String EULA_SHOWN_NIELSEN = "shown-nielsen";
    public final String EULA_SHOWN_GOOGLE = "shown-google";
    final String EULA_REJECTED_NIELSEN = "rejected-nielsen";
    public final String EULA_REJECTED_GOOGLE = "rejected-google";

    /**
     * Categories of EULA alert: an update prompt, two recoverable error kinds, and HTTP and SSL
     * failures.
     */
    public enum EULA_ALERT_TYPE {
        UPDATE,
        RECOVERABLE_ERROR_NO_CONNECTION,
        RECOVERABLE_ERROR_GENERIC,
        HTTP_ERROR,
        SSL_ERROR
    }

    /**
     * Exact, case-sensitive text that checkMultipage looks for; any page line containing it marks
     * the EULA as multipage.
     */
    private final String ON_LOAD_JAVASCRIPT = "onload=\"javascript:loadPage()\"";

    /**
     * Parameter name that reportEulaStatus sends; it is sent with a fixed value whatever the
     * status is.
     */
    public final String EULA_STATUS_REPORT = "eula_status_report";

    public final String SELECTED_EULA = "selected.eula";

    /**
     * Fallback for eula.version in updateEula, where it is only logged.
     */
    final String DEFAULT_EULA_VERSION = "20140801";

    /**
     * Used only while eula.update.emulation is set; it is all digits, so it passes
     * isVersionNumeric and always triggers the flag reset.
     */
    private final String FAKE_EULA_VERSION = "20190614";

    public final String EMULATE_DE_EULA_EXTRA = "EMULATE_DE_EULA";

    /**
     * Log message fragments, joined with runtime values in the methods below.
     */
    private final String URL = " url: ";
    private final String GET_EULA_ERROR_URL_EMPTY = "getEula: error: EULA url is empty!";
    private final String GET_EULA_ERROR_HOST_NOT_FOUND = "getEula: Error! Host not found using getByName()";
    private final String GET_EULA_FOUND_SERVER = "getEula: Found server ";
    private final String GET_EULA_ERROR = "getEula: error: ";

    private final String CHECK_MULTIPAGE = "checkMultipage: isMultipage: ";
    private final String EULA_STATUS_RESTORED_ON_UPDATE = "getEulaFullStatus, EULA status restored on update: ";
    private final String EULA_STATUS = "getEulaFullStatus: ";

    private final String CLEARED_EULA_FLAGS = "Cleared the EULA flags";
    private final String CLEARED_EULA_FLAGS_ON_EULA_UPDATE = "Cleared the EULA flags due to EULA update";

    private final String GET_DEFAULT_EULA = "getDefaultEula...";
    private final String GET_DEFAULT_EULA_FOUND = "getDefaultEula, default EULA found, lang: ";
    private final String GET_DEFAULT_EULA_LINK = ", link: ";

    private final String DEVICE_LANGUAGE_IS_NULL = "Current Device Language is null";
    private final String SELECT_EULA_ERROR_NO_DEFAULT = "selectEula: no default EULA";

    private final String SAVE = "saveEULALinks - total: ";
    private final String LOAD = "loadEULALinks - total: ";
    private final String IS_VERSION_NUMERIC = "isVersionNumeric: ";

    private final String EULA_LANG = "Eula, language=";
    private final String COUNTRY_CODE = ", countryLocaleCode=";
    private final String CREATE_LOCALE_EULA_COUNTRY_CODE = "getLocale - Creating locale based on EULA language and Country Code: ";
    private final String CREATE_LOCALE_EULA = "getLocale - Creating locale based on EULA language only: ";
    private final String LOCALE_WAS_NULL_USING_DEVICE_LOCALE = "getLocale - Locale was null so using current device locale: ";
    private final String GET_LOCALE = "getLocale - locale: ";

    private final String GET_EULAS = "getEulas: ";
    private final String GET_EULAS_SIZE = "getEulas" + " array size: ";

    private final String EN = "en";
    private final String EULA_FILE_DOWNLOAD_EXCEPTION = "EulaFileDownloadIOException";
    private final String GET_EULA_REASON = "::getEula";

    private final String UPDATE_EULA = "updateEula";
    private final String EULA_NEW_VERSION = " - eulaNewVersion: ";
    private final String EULA_CURRENT_VERSION = " eulaCurrentVersion: ";

    private final String IS_NEW_EULA_VERSION_VALID = "isNewEulaVersionValid: ";

    /**
     * Kept in memory only and null until setSelectedEula is called; getLocale falls back to the
     * stored default EULA while it is null.
     */
    private Eula mSelectedEula = null;

    /**
     * Gets the Full Status of the EULA acceptance
     *
     * @param requestContext Context.
     * @return one of the following: not_shown, shown, accepted, rejected, shown-nielsen, shown-google,
     * rejected-nielsen, rejected-google (or the stored value as is, if it is none of these)
     */
    public String getEulaFullStatus(final Context requestContext) {
        // A null default tells "never written" apart from any stored status, and that case
        // triggers the rebuild below.
        String fullStatus = mParams.getStringPref(requestContext, "eula.full.status", null);

        // The rebuild checks accepted first, then rejected, then shown. For example, accepted and
        // rejected flags both set gives "accepted", and no flags set gives "not_shown".
        if (null == fullStatus) {
            if (simpleEulaUtil.isEulaAccepted(requestContext)) {
                fullStatus = EULA_ACCEPTED;
            } else if (simpleEulaUtil.isEulaRejected(requestContext)) {
                fullStatus = EULA_REJECTED;
            } else if (isEulaShown(requestContext)) {
                fullStatus = EULA_SHOWN;
            } else {
                fullStatus = EULA_NOT_SHOWN;
            }

            // Persisted so that later calls take the stored-value path and skip rebuilding from
            // the individual flags.
            mParams.putStringPref(requestContext, "eula.full.status", fullStatus);
            FDL.d(LOG_TAG, EULA_STATUS_RESTORED_ON_UPDATE + fullStatus);
        } else if (fullStatus.equals(EULA_ACCEPTED)) {
            fullStatus = EULA_ACCEPTED;
        } else if (fullStatus.equals(EULA_REJECTED)) {
            fullStatus = EULA_REJECTED;
        } else if (fullStatus.equals(EULA_NOT_SHOWN)) {
            fullStatus = EULA_NOT_SHOWN;
        } else if (fullStatus.equals(EULA_SHOWN)) {
            fullStatus = EULA_SHOWN;
        } else if (fullStatus.equals(EULA_REJECTED_GOOGLE)) {
            fullStatus = EULA_REJECTED_GOOGLE;
        } else if (fullStatus.equals(EULA_REJECTED)) {
            fullStatus = EULA_REJECTED;
        } else if (fullStatus.equals(EULA_SHOWN_NIELSEN)) {
            fullStatus = EULA_SHOWN_NIELSEN;
        } else if (fullStatus.equals(EULA_SHOWN_GOOGLE)) {
            fullStatus = EULA_SHOWN_GOOGLE;
        } else if (fullStatus.equals(EULA_REJECTED_NIELSEN)) {
            fullStatus = EULA_REJECTED_NIELSEN;
        } else if (fullStatus.equals(EULA_REJECTED_GOOGLE)) {
            fullStatus = EULA_REJECTED_GOOGLE;
        }

        FDL.d(LOG_TAG, EULA_STATUS + fullStatus);
        return (fullStatus);
    }

    /**
     * Resets every EULA key, the version date included, so afterwards wasEulaAcceptedBefore and
     * isEulaUpdated both return false and the full status is "not_shown".
     */
    public void clearEulaFlags(final Context requestContext) {
        mParams.putBoolPref(requestContext, "eula.accepted", false);
        mParams.putBoolPref(requestContext, "eula.refused", false);
        mParams.putStringPref(requestContext, "eula.version.date", "");
        mParams.putBoolPref(requestContext, "eula.2014_shown", false);
        mParams.putStringPref(requestContext, "eula.full.status", EULA_NOT_SHOWN);
        FDL.d(LOG_TAG, CLEARED_EULA_FLAGS);
    }

    /**
     * Same as clearEulaFlags except that eula.version.date is kept, which is what makes
     * isEulaUpdated report true after an update.
     */
    private void clearEulaFlagsOnUpdate(final Context requestContext) {
        mParams.putBoolPref(requestContext, "eula.accepted", false);
        mParams.putBoolPref(requestContext, "eula.refused", false);
        mParams.putBoolPref(requestContext, "eula.2014_shown", false);
        mParams.putStringPref(requestContext, "eula.full.status", EULA_NOT_SHOWN);

        FDL.d(LOG_TAG, CLEARED_EULA_FLAGS_ON_EULA_UPDATE);
    }

    public Eula getDefaultEula(final Context context) {
        Eula defaultEula = null;

        FDL.d(LOG_TAG, GET_DEFAULT_EULA);
        // Re-reads the persisted links on every call; no cached list is used.
        List<Eula> eulas = this.loadEULALinks(context);
        // The first entry flagged default wins. Returns null when the stored list is empty or has
        // no default entry.
        for (Eula eula : eulas) {
            if (eula.isDefault()) {
                defaultEula = eula;
                FDL.d(LOG_TAG, GET_DEFAULT_EULA_FOUND + eula.getLanguage() + GET_DEFAULT_EULA_LINK + eula.getLink());
                break;
            }
        }

        return (defaultEula);
    }

    /**
     * Precondition: eulaList must not be empty, because both paths can end in eulaList.get(0). A
     * one-element list is returned without any language checks.
     */
    public Eula selectEula(final Context context, final List<Eula> eulaList) {

        Eula selectedEula;

        if (eulaList.size() > 1) {
            selectedEula = null;

            //First check if there was an explicit requested language. If so select
            //it regardless of other settings.
            String preferredLanguage = mParams.getStringPref(context, "eula.preferred.language");
            // The explicit preference uses an exact, case-sensitive match, unlike the
            // case-insensitive device-language match below.
            if (!TextUtils.isEmpty(preferredLanguage)) {
                for (Eula eula : eulaList) {
                    String eulaLang = eula.getLanguage();
                    if (eulaLang != null && eulaLang.equals(preferredLanguage)) {
                        selectedEula = eula;
                        break;
                    }
                }
            }

            //If we didn't have an explicit language, then pick the language based upon the
            //device preferences.
            if (selectedEula == null) {
                // Check if we have a EULA for the preferred language.
                String language = getLocale(context, true).getLanguage();

                if (!TextUtils.isEmpty(language)) {
                    for (Eula eula : eulaList) {
                        String eulaLang = eula.getLanguage();
                        if (eulaLang != null && eulaLang.equalsIgnoreCase(language)) {
                            selectedEula = eula;
                            break;
                        }
                    }
                } else {
                    // A new Exception is passed only so the error report carries a stack trace.
                    crashlyticsUtil.e(LOG_TAG, DEVICE_LANGUAGE_IS_NULL, new Exception());
                }

                // Example: entries fr and de (de flagged default), no preferred language, locale
                // language es. Neither language step matches, so de is chosen here.
                if (selectedEula == null) {
                    // No EULA for the language or the language is unknown.
                    // In this case use "default" EULA.
                    for (Eula eula : eulaList) {
                        if (eula.isDefault()) {
                            selectedEula = eula;
                            break;
                        }
                    }
                }

                // Reached only when nothing matched and no entry is flagged default; an error is
                // reported before the English fallback.
                if (selectedEula == null) {
                    // No "default" EULA, so fall back to English version
                    crashlyticsUtil.e(LOG_TAG, SELECT_EULA_ERROR_NO_DEFAULT, new Exception());
                    for (Eula eula : eulaList) {
                        if (eula.getLanguage() != null && eula.getLanguage().equalsIgnoreCase(EN)) {
                            selectedEula = eula;
                            break;
                        }
                    }
                }

                // Last resort, so selectEula never returns null for a non-empty list unless the
                // list itself holds null.
                if (selectedEula == null) {
                    // No choice. just use first EULA available.
                    selectedEula = eulaList.get(0);
                }
            }
        } else {
            selectedEula = eulaList.get(0);
        }

        return (selectedEula);
    }

    /**
     * @param eulaUrl eula location url
     * @return lines of the EULA page, empty on error
     */
    public List<String> getEula(final Context context, final String eulaUrl) {
        InputStream is = null;
        HttpURLConnection conn = null;
        List<String> eulaLines = new ArrayList<>();
        // Stays -1 when the failure happens before a response arrives; that value is what the
        // failure log records.
        int iResponseCode = -1;

        // A null or empty URL returns an immutable empty list and reports an error without
        // touching the network.
        if (!TextUtils.isEmpty(eulaUrl)) {
            try {
                final URL url = new URL(eulaUrl);
                // The host is resolved before connecting. An unresolved host only logs and returns
                // the empty mutable list, with no error report.
                InetAddress iNetAddress = networkUtil.lookupHost(url);

                if (null == iNetAddress) {
                    FDL.d(LOG_TAG, GET_EULA_ERROR_HOST_NOT_FOUND);
                } else {
                    FDL.d(LOG_TAG, GET_EULA_FOUND_SERVER + iNetAddress);
                    conn = (HttpURLConnection) url.openConnection();
                    // Read and connect timeouts are 30 seconds each, so one download can block its
                    // thread for up to about a minute.
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // The Charset request header does not affect decoding; the reader below uses
                    // the platform default charset.
                    conn.setRequestProperty("Charset", "UTF-8");

                    // Headers must be added before connect(), because HttpURLConnection refuses
                    // request properties once connected.
                    networkUtil.addHeaderInfo(context, conn);
                    networkUtil.logRequestHeaders(conn);

                    conn.connect();
                    iResponseCode = conn.getResponseCode();

                    // Only a 200 response is read; any other code gives an empty list and an error
                    // report that includes the code and URL.
                    if (iResponseCode == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        try {
                            String readLine;
                            // readLine strips line terminators, so each element is one page line
                            // without its newline.
                            while ((readLine = in.readLine()) != null) {
                                eulaLines.add(readLine);
                            }
                        } finally {
                            in.close();
                        }
                    } else {
                        // Collections.emptyList is immutable, so callers must not add to the
                        // returned list on error paths.
                        eulaLines = Collections.emptyList();
                        crashlyticsUtil.e(LOG_TAG, GET_EULA_ERROR + conn.getResponseCode() + URL + eulaUrl, new Exception());
                    }
                }
            } catch (IOException e) {
                // Any IOException, including a malformed URL or a timeout, discards all lines and
                // is reported twice, once as an error and once as a detailed download-failure log.
                eulaLines = Collections.emptyList();
                crashlyticsUtil.e(LOG_TAG, "IOException", e);
                crashlyticsUtil.log(context,
                                    LOG_TAG,
                                    EULA_FILE_DOWNLOAD_EXCEPTION,
                                    null,
                                    -1,
                                    GET_EULA_REASON,
                                    eulaUrl,
                                    iResponseCode,
                                    PlvResponses.getInstance(),
                                    e);
            } finally {
                // Runs on every path. A failure while closing also replaces any lines already read
                // with an empty list.
                try {
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (IOException e) {
                    eulaLines = Collections.emptyList();
                    crashlyticsUtil.e(LOG_TAG, "IOException", e);
                    crashlyticsUtil.log(context,
                                        LOG_TAG,
                                        EULA_FILE_DOWNLOAD_EXCEPTION,
                                        null,
                                        -1,
                                        GET_EULA_REASON,
                                        eulaUrl,
                                        iResponseCode,
                                        PlvResponses.getInstance(),
                                        e);
                }
            }
        } else {
            crashlyticsUtil.e(LOG_TAG, GET_EULA_ERROR_URL_EMPTY, new Exception());
            eulaLines = Collections.emptyList();
        }

        return eulaLines;
    }

    /**
     * Returns a tri-state Boolean: null when the download produced no lines, so callers can keep
     * the EULA's existing multipage flag.
     */
    public Boolean checkMultipage(final Context context, final String eulaUrl) {
        Boolean isMultipage;

        List<String> lines = this.getEula(context, eulaUrl);

        // An empty list from an error and a page with no lines both count as no answer, giving
        // null.
        if (lines.size() != 0) {
            isMultipage = this.checkMultipage(lines);
        } else {
            isMultipage = null;
        }

        FDL.d(LOG_TAG, CHECK_MULTIPAGE + isMultipage);
        return (isMultipage);
    }

    /**
     * Scans the lines in order and stops at the first one that contains the marker; an empty list
     * gives false.
     */
    public boolean checkMultipage(final List<String> lines) {
        final int nLines = lines.size();
        boolean isMultipage = false;
        for (int i = 0; i < nLines; i++) {
            final String strLine = lines.get(i);

            if (strLine.contains(ON_LOAD_JAVASCRIPT)) {
                isMultipage = true;
                break;
            }
        }

        FDL.d(LOG_TAG, CHECK_MULTIPAGE + isMultipage);
        return (isMultipage);
    }

    String getEulaVersionDate(final Context context) {
        String versionDate = null;
        String version = mParams.getStringPref(context, "eula.version");

        if (!TextUtils.isEmpty(version)) {
            // Moves the first four characters to the end, for example "ABCDEFGH" becomes
            // "EFGHABCD". The stored version needs at least four characters, or substring throws
            // StringIndexOutOfBoundsException.
            versionDate = version.substring(4) + version.substring(0, 4);
        }

        return versionDate;
    }

    /**
     * Downloads every EULA page in turn to set its multipage flag, so this blocks on network I/O
     * for each entry. A non-object array element throws JSONException.
     */
    public List<Eula> getEulas(final Context context, final JSONArray eulas) throws JSONException {
        int n = eulas.length();
        StringBuilder sb = new StringBuilder();

        sb.append(GET_EULAS_SIZE).append(n);
        FDL.d(LOG_TAG, sb.toString());
        List<Eula> eulasList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Eula eula = Eula.fromJSON(eulas.getJSONObject(i));
            Boolean isMultipage = checkMultipage(context, eula.getLink());
            // A null result leaves the flag that the JSON parse set, so a failed download never
            // overwrites it.
            if (isMultipage != null) {
                eula.setMultipage(isMultipage);
            }
            // The same builder is cleared and reused for each per-entry log line.
            sb.delete(0, sb.length());
            sb.append(GET_EULAS).append(eula.toJSON());
            FDL.d(LOG_TAG, sb.toString());
            eulasList.add(eula);
        }

        return (eulasList);
    }

    public void saveEULALinks(final Context context, final List<Eula> eulas) {

        FDL.d(LOG_TAG, SAVE + eulas.size());
        // A HashSet keeps no order and merges identical JSON strings, so duplicate EULAs are
        // stored once and the saved order is not preserved.
        Set<String> strLinks = new HashSet<>();

        for (Eula link : eulas) {
            strLinks.add(link.toJSON().toString());
        }

        mParams.setParamValues(context, "eula.links", strLinks);
    }

    public List<Eula> loadEULALinks(final Context context) {
        FDL.d(LOG_TAG, "loadEULALinks");

        List<Eula> eulas = new ArrayList<>();
        List<String> eulaLinks = mParams.getParamValues(context, "eula.links");
        int size = eulaLinks.size();
        for (int i = 0; i < size; i++) {
            Eula eula = Eula.fromJSON(eulaLinks.get(i));
            // Entries whose stored string Eula.fromJSON returns null for are skipped. The result
            // is empty when nothing is stored or nothing parses.
            if (eula != null) {
                eulas.add(eula);
            }
        }

        FDL.d(LOG_TAG, LOAD + eulas.size());
        return (eulas);
    }

    public void acceptEula(final Context context, final String serviceUrl, final Handler svcHandler) {
        // The flags are written before the report, so preferences already show acceptance even if
        // the report fails.
        mParams.putBoolPref(context, "eula.accepted", true);
        mParams.putBoolPref(context, "eula.refused", false);
        String version = getEulaVersionDate(context);
        // Stores the rotated eula.version when there is one, otherwise the fixed fallback string.
        mParams.putStringPref(context, "eula.version.date", version != null ? version : "08012014");

        reportEulaStatus(context, serviceUrl, svcHandler, EULA_ACCEPTED);
    }

    public void refuseEula(final Context context, final String serviceUrl, final Handler svcHandler, final Eula eula) {
        // Only the refused flag is set here; eula.accepted keeps its current value. eula must not
        // be null.
        mParams.putBoolPref(context, "eula.refused", true);
        if (eula.isMultipage()) {
            // The current status is read before reportEulaStatus overwrites it. When it equals the
            // nielsen shown value, that party's rejection is reported; every other status reports
            // the other multipage rejection.
            String currentStatus = getEulaFullStatus(context);
            if (currentStatus.equals(EULA_SHOWN_NIELSEN)) {
                reportEulaStatus(context, serviceUrl, svcHandler, EULA_REJECTED_NIELSEN);
            } else {
                reportEulaStatus(context, serviceUrl, svcHandler, EULA_REJECTED_GOOGLE);
            }
        } else {
            reportEulaStatus(context, serviceUrl, svcHandler, EULA_REJECTED);
        }

    }

    /**
     * Takes the version of the default end user agreement (or a fake version in emulation mode)
     * and if it is a valid numeric version clears EULA acceptance and refusal flags
     * in order to make the user go through the EULA screens again.
     *
     * @param context Context
     * @return true if the new EULA version was valid and the flags were cleared, otherwise false
     */
    public boolean updateEula(final Context context) {
        FDL.d(LOG_TAG, UPDATE_EULA);
        // The current version is read only for the log line below; it is never compared with the
        // new version.
        String eulaCurrentVersion = mParams.getStringPref(context, "eula.version", DEFAULT_EULA_VERSION);
        boolean isEulaUpdateEmulation = mParams.getBoolPref(context, "eula.update.emulation");
        // In emulation mode the fake version is used and the stored default EULA is not consulted.
        String eulaNewVersion = isEulaUpdateEmulation ? FAKE_EULA_VERSION : null;

        boolean isEulaNewVersionValid = false;
        if (!isEulaUpdateEmulation) {
            // Without a stored default EULA, eulaNewVersion stays null, the check below fails, and
            // nothing is changed.
            Eula eula = getDefaultEula(context);
            if (eula != null) {
                eulaNewVersion = eula.getVersion();
            }
        }

        // isEmpty handles null before the numeric check. For example "12345" passes, while
        // "12345_ab" fails, so the flags are left alone.
        if (!TextUtils.isEmpty(eulaNewVersion) && isVersionNumeric(eulaNewVersion)) {
            isEulaNewVersionValid = true;
        }

        FDL.d(LOG_TAG, UPDATE_EULA + EULA_NEW_VERSION + eulaNewVersion + EULA_CURRENT_VERSION + eulaCurrentVersion + IS_NEW_EULA_VERSION_VALID + isEulaNewVersionValid);

        if (isEulaNewVersionValid) {
            // Flags are cleared whenever the new version is numeric, even if it equals the current
            // one.
            clearEulaFlagsOnUpdate(context);
            // The following lines make sense only on real EULA update.
            if (!isEulaUpdateEmulation) {
                // An emulated update never stores the fake version, so the real stored version
                // stays the same.
                mParams.putStringPref(context, "eula.version", eulaNewVersion);
            }

            // Emulation is one-shot: the flag is reset only after a valid update, so an invalid
            // run leaves it set.
            mParams.putBoolPref(context, "eula.update.emulation", false);
        }

        return (isEulaNewVersionValid);
    }

    public void reportEulaStatus(final Context context, final String serviceUrl, final Handler svcHandler, final String eulaStatus) {
        FDL.d(LOG_TAG, "Reporting EULA status - " + eulaStatus);

        // set eula status
        mParams.putStringPref(context, "eula.full.status", eulaStatus);

        // report
        TdcpSendPost tdcpSendPost = new TdcpSendPost();
        // The post carries only the report parameter with the value "1". Its response goes to the
        // shared EulaStatusTdcpResponseVisitor instance.
        tdcpSendPost.start(context,
                           serviceUrl,
                           svcHandler,
                           TdcpCommand.TDCP_CMD_SETODM_PARAM,
                           0,
                           EULA_STATUS_REPORT,
                           "1",
                           "",
                           EulaStatusTdcpResponseVisitor.getInstance());
    }

    /**
     * @param aVersion Eula version string, e.g. 20140801
     * @return true if versionString contains only numbers, e.g. false for 20140801_ru_US
     */
    private boolean isVersionNumeric(final String aVersion) {
        FDL.d(LOG_TAG, IS_VERSION_NUMERIC + aVersion);
        try {
            // parseLong also accepts a leading sign, so "-5" and "+5" count as numeric, while
            // values beyond the long range throw and return false.
            Long.parseLong(aVersion);
        } catch (NumberFormatException e) {
            // not a plain version number like 20160309, it can contain additional postfixes and prefixes
            return false;
        }

        return true;
    }

    /**
     * Resolution order: the selected or default EULA's language with the stored country code, then
     * that language alone, then the device locale, Locale.getDefault(), and finally en_US.
     */
    public Locale getLocale(final Context context, final boolean shouldUseEulaLanguage) {
        Locale locale = null;

        StringBuilder sb = new StringBuilder();

        if (shouldUseEulaLanguage) {
            Eula eula = getSelectedEula();

            if (eula == null) {
                // If selected EULA is null, then try to get the Default EULA. Otherwise use the device locale
                // Try EULA Default
                eula = getDefaultEula(context);
            }

            // When present, the stored country code takes priority over the country that would be
            // inferred from the language.
            String countryCode = mParams.getStringPref(context, "x-odm-country-code");

            if (eula != null && !TextUtils.isEmpty(countryCode)) {
                // If EULA and Country Code are not null, then use these information to get locale instead of the device info
                if (countryCode.equalsIgnoreCase("UK")) {
                    // ISO 3166 has no UK code; the United Kingdom's country code is GB.
                    countryCode = "GB";
                }

                sb.append(CREATE_LOCALE_EULA_COUNTRY_CODE).append(EULA_LANG).append(eula.getLanguage()).append(COUNTRY_CODE).append(countryCode);
                FDL.d(LOG_TAG, sb.toString());

                // Create Locale using EULA and Country Information
                locale = new Locale(eula.getLanguage(), countryCode);
            } else if (eula != null) {
                // If EULA is not null, then use ONLY the EULA information to get locale instead of the device info
                String language = eula.getLanguage();

                sb.delete(0, sb.length());
                sb.append(CREATE_LOCALE_EULA).append(EULA_LANG).append(language);
                FDL.d(LOG_TAG, sb.toString());

                // Create Locale using EULA Information
                if (language.equalsIgnoreCase("en")) {
                    locale = new Locale(language, "US");
                } else if (language.equalsIgnoreCase("ja")) {
                    locale = new Locale(language, "JP");
                } else {
                    locale = new Locale(language, language);
                }
            }
        }

        // Reached when shouldUseEulaLanguage is false or when there is neither a selected nor a
        // default EULA.
        if (locale == null) {
            // If the Locale is still null (e.g. shouldUseEulaLanguage = false or EULA was null), then use current device locale
            locale = localeUtils.getCurrentLocale(context);
            sb.delete(0, sb.length());
            sb.append(LOCALE_WAS_NULL_USING_DEVICE_LOCALE).append(locale);
            FDL.d(LOG_TAG, sb.toString());

            if (locale == null) {
                // If the Locale is still null, then use Default locale. We should never reach here
                locale = Locale.getDefault();
                sb.delete(0, sb.length());
                sb.append(LOCALE_WAS_NULL_USING_DEVICE_LOCALE).append(locale);
                FDL.d(LOG_TAG, sb.toString());

                if (locale == null) {
                    // If the Locale is still null, then use US English locale. We should never reach here
                    locale = new Locale("en", "US");
                    sb.delete(0, sb.length());
                    sb.append(LOCALE_WAS_NULL_USING_DEVICE_LOCALE).append(locale);
                    FDL.d(LOG_TAG, sb.toString());
                }
            }
        }

        sb.delete(0, sb.length());
        sb.append(GET_LOCALE).append(locale);
        FDL.d(LOG_TAG, sb.toString());

        return locale;
    }

    // Resolves a string resource using the device locale.
    public String getString(final Context context, final int resourceId) {
        // Passing false skips the EULA language, so the text follows the device locale.
        Locale locale = getLocale(context, false);

        return localeUtils.getLocaleStringResource(context, locale, resourceId);
    }

    // Resolves a string resource, optionally using the language of the selected EULA.
    public String getString(final Context context, final int resourceId, final boolean shouldUseEulaLanguage) {
        // With true, the text follows the selected or default EULA's language; this is how EULA
        // screens can show text in the agreement's language.
        Locale locale = getLocale(context, shouldUseEulaLanguage);

        return localeUtils.getLocaleStringResource(context, locale, resourceId);
    }

    public String getString(final Context context, final int resourceId, final String formatArg) {
        Locale locale = getLocale(context, false);

        // The format argument is passed on to the resource lookup, which uses the device locale.
        return localeUtils.getLocaleStringResource(context, locale, resourceId, formatArg);
    }

    public CharSequence getText(final Context mContext, final int resourceId) {
        Locale locale = getLocale(mContext, false);

        // Returns a CharSequence rather than a String, so any styling in the text resource can be
        // kept.
        return localeUtils.getLocaleTextResource(mContext, locale, resourceId);
    }

    public void setSelectedEula(final Eula eula) {
        // Changes the locale that later getLocale(..., true) calls use, and through it the
        // language match in selectEula.
        mSelectedEula = eula;
    }

    public Eula getSelectedEula() {
        return mSelectedEula;
    }
}
