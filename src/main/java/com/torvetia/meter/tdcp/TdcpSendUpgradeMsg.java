/*
 * Sends a one-off HTTP POST that moves the meter's registration from an old hardware id to the
 * current one, and reports the result to a Handler the caller supplies. start reads the endpoint,
 * business unit, panelist id, hardware ids, OS and a country calling code from stored preferences.
 * If the required ones are present, it copies them into instance fields and hands the runnable to
 * a thread pool; otherwise it reports failure at once. On the pool thread, sendPostRequest posts a
 * small JSON body, reads the reply through processResponseHandling and stores any returned tokens.
 * It then sends UPGRADE_SUCCESS or, through fail, UPGRADE_FAILED. start must run first, because
 * the background work reads the fields it sets and fail needs the handler it stores.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.utilities.PLVUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.ThreadPoolConnector;
import nielsen.metersdk.utilities.CollectionLinks;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.LegacyUtility;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.TimeUtils;
import nielsen.metersdk.utilities.TokenUtil;
import nielsen.metersdk.utilities.Utility;

public class TdcpSendUpgradeMsg {
    private final String REASON_UPGRADE = "::sendPost - CommandType: UPGRADE";
    private final String UNABLE_TO_SEND_POST = "UnableToSendUpgradeServerIOException";
    private final String CHARSET = "Charset";
    private final String START = "start";
    private final String SEND_POST_REQUEST_URI = "sendPostRequest: URI=";
    private final String START_EXCEPTION = "start: Error! Unable to start POST thread, ";
    private final String SEND_POST_REQUEST_ADDRESS_NULL = "sendPostRequest: Error! Host not found using getByName()";
    private final String SEND_POST_REQUEST_ADDRESS_FOUND = "sendPostRequest: Found server ";
    private final String SEND_POST_DATA = "sendPost: Sending POST Command to server: ";
    private final String SEND_POST_REQUEST_ERROR = "sendPostRequest: Error! There was an exception during upgrade request, ";
    private final String PROCESS_RESPONSE_HANDLING = "processResponseHandling";
    private final String PROCESS_RESPONSE_HANDLING_ERROR = "processResponseHandling: Error! Received response code ";
    private final String PROCESS_RESPONSE_HANDLING_UPGRADE = "processResponseHandling: Upgrade Message successful";
    private final String PROCESS_RESPONSE_HANDLING_BODY = "processResponseHandling: Received response body: ";
    private final String PROCESS_RESPONSE_HANDLING_EXCEPTION = "processResponseHandling: Error! There was an exception during extracting info, ";
    private final String INVALID_RESPONSE_BODY = "invalid response body";
    private final String REFRESHER_TOKEN_WAS_NULL = "refresherToken was null";
    private final String UNABLE_TO_FETCH_ACCESS_TOKENS = "Unable to fetch access tokens!";
    private final String UNABLE_TO_FETCH_ACCESS_TOKENS_FROM_RESPONSE_CODE = "Unable to fetch access tokens because of response code: ";
    private final String UPGRADE_SUCCESSFUL = "Upgrade successful !";
    private final String UPGRADE_URI = "upgradeUri: ";
    private final String BUSINESS_UNIT = ", businessUnit: ";
    private final String COUNTRY_CODE = ", countryCallingCode: ";
    private final String PANELIST_ID = ", panelistId: ";
    private final String NEW_HW_ID = ", newHardwareId: ";
    private final String OS = ", os: ";
    private final String ERROR = "Error! See error code.";

    private final String UPGRADE_URI_NULL = "upgradeUri is null!";
    private final String BUSINESS_UNIT_NULL = "businessUnit is null!";
    private final String COUNTRY_CODE_NULL = "countryCallingCode is null!";
    private final String PANELIST_ID_NULL = "panelistId is null!";
    private final String NEW_HW_ID_NULL = "newHardwareId is null!";
    private final String OS_NULL = "os is null!";
    private final String UPGRADING_FROM_ANDROID_ODM_COUNTRY_ID_TO_NEW_COUNTRY_CODE = "Upgrading from Android ODM Country Id to Country Code: ";
    private final String IONESCO_HOMER_UPGRADE = "Homer and Ionesco do not have a country code";

    private static final String LOG_TAG = "NMS:TdcpSendUpgradeMsg";
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final PLVUtil plvUtil = PLVUtil.getInstance();
    private final TokenUtil tokenUtil = TokenUtil.getInstance();
    private final TdcpFormatFactory tdcpFormatFactory = TdcpFormatFactory.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final UpgradeResponses upgResponses = UpgradeResponses.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final CollectionLinks collectionLinks = CollectionLinks.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    /**
     * Used as both the connect and the read timeout, in milliseconds, so one slow exchange can
     * wait 30 seconds to connect and another 30 seconds on a read.
     */
    private final int HTTP_TIMEOUT_HALF = 30000;
    private final String POST = "POST";
    private final ThreadPoolConnector threadPoolConnector = ThreadPoolConnector.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();

    /**
     * The flag picks where start takes the old hardware id from: the legacy utility when true,
     * otherwise the same current hardware id that is also sent as the new one.
     */
    public TdcpSendUpgradeMsg(boolean isLegacyUpgrade) {
        this.m_IsLegacyUpgrade = isLegacyUpgrade;
    }

    /**
     * Set by start; fail dereferences m_Handler, so it can only report once start has stored a
     * non-null handler.
     */
    private Context m_Context = null;
    private Handler m_Handler = null;

    /**
     * Written by start just before the runnable is queued and read afterwards on the pool thread
     * by sendPostRequest.
     */
    private String m_UriString = null;
    private String m_BusinessUnit = null;
    private String m_CountryCode = null;
    private String m_PanelistId = null;
    private String m_OldHardwareId = null;
    private String m_NewHardwareId = null;
    private String m_Os = null;
    private boolean m_IsLegacyUpgrade = false;
    private String m_packageName = null;

    /**
     * Validates its arguments, collects the upgrade values, and either queues the POST or reports
     * a negative error code through fail. It does no network work itself.
     */
    public void start(Context context, Handler handler, String packageName) {
        String funcName = "start";
        FDL.d(LOG_TAG, funcName);
        m_Context = context;
        m_Handler = handler;
        m_packageName = packageName;
        String errorMessage = ERROR;
        int errorCode = -1;
        // With no handler there is nowhere to report, so any null argument returns without a
        // message, even when only the package name is missing.
        if (m_Context == null || m_Handler == null || packageName == null) {
            return;
        }
        try {
            LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
            // Identity comparison: true only when the current login helper is the same instance as
            // the factory's OKTA_TOKEN_LOGIN_HELPER; its negation is passed to selectLink.
            boolean isOktaLogin = (loginHelperFactory.getLoginHelper() == loginHelperFactory.OKTA_TOKEN_LOGIN_HELPER);
            String upgradeUri = LinkUtils.getInstance().selectLink(m_Context, "upgrade_endpoint_links", !isOktaLogin);
            // The login helper's business unit is given as the fallback argument for when the
            // preference holds no value.
            String businessUnit = params.getStringPref(m_Context, "x-odm-business-unit", LoginHelperFactory.getInstance().getLoginHelper().getBusinessUnit());
            String countryCode = getCountryCallingCode();
            String panelistId = params.getStringPref(m_Context, "panelist_id");
            String oldHardwareId;
            // In a legacy upgrade the old id comes from the legacy utility; otherwise old and new
            // ids are the same value.
            if(m_IsLegacyUpgrade) {
                oldHardwareId = LegacyUtility.getInstance().getOldEMMHardwareID(m_Context, false);
            }else{
                oldHardwareId = Utility.getHardwareID(m_Context);
            }
            String newHardwareId = Utility.getHardwareID(m_Context);
            String os = params.getStringPref(m_Context, "os");

            // Logged before validation, so a null value shows up as "null" in the log next to its
            // label.
            StringBuilder sb = new StringBuilder().append(UPGRADE_URI).append(upgradeUri)
                    .append(BUSINESS_UNIT).append(businessUnit).append(COUNTRY_CODE).append(countryCode)
                    .append(PANELIST_ID).append(panelistId).append("oldhardwareid").append(":").append(" ").append(oldHardwareId)
                    .append(NEW_HW_ID).append(newHardwareId).append(OS).append(os);
            FDL.d(LOG_TAG, sb.toString());

            // A missing country calling code does not stop the upgrade
            if (upgradeUri != null && businessUnit != null && panelistId != null && oldHardwareId != null
                    && newHardwareId != null && os != null) {
                // The fields are filled before processRunnable so the pool thread never sees a
                // partially set request.
                m_UriString = upgradeUri;
                m_BusinessUnit = businessUnit;
                m_CountryCode = countryCode;
                m_PanelistId = panelistId;
                m_OldHardwareId = oldHardwareId;
                m_NewHardwareId = newHardwareId;
                m_Os = os;
                threadPoolConnector.processRunnable(runnable);
            } else {
                if (upgradeUri == null) {
                    errorMessage = UPGRADE_URI_NULL;
                    // The first null field in this order picks the code and message; the country
                    // code is optional, so -905 is not reached.
                    errorCode = -903;
                    FDL.e(LOG_TAG, errorMessage);
                } else if (businessUnit == null) {
                    errorMessage = BUSINESS_UNIT_NULL;
                    errorCode = -904;
                    FDL.e(LOG_TAG, errorMessage);
                } else if (panelistId == null) {
                    errorMessage = PANELIST_ID_NULL;
                    errorCode = -906;
                    FDL.e(LOG_TAG, errorMessage);
                } else if (oldHardwareId == null) {
                    errorMessage = "oldhardwareid" + ":" + " " + oldHardwareId;
                    errorCode = -907;
                    FDL.e(LOG_TAG, errorMessage);
                } else if (newHardwareId == null) {
                    errorMessage = NEW_HW_ID_NULL;
                    errorCode = -908;
                    FDL.e(LOG_TAG, errorMessage);
                } else if (os == null) {
                    errorMessage = OS_NULL;
                    errorCode = -909;
                    FDL.e(LOG_TAG, errorMessage);
                } else if (countryCode == null) {
                    errorMessage = COUNTRY_CODE_NULL;
                    errorCode = -905;
                    FDL.e(LOG_TAG, errorMessage);
                }
                // Reached with one of the codes above; the chain checks fields in the same order
                // as the condition, so the first missing field decides the code.
                fail(errorCode, errorMessage);
            }
        } catch (Exception e) {
            // Any exception while gathering values, for example from a preference or link lookup,
            // is reported as -900 instead of reaching the caller.
            FDL.e(LOG_TAG, START_EXCEPTION, e);
            errorCode = -900;
            errorMessage = START_EXCEPTION;
            fail(errorCode, errorMessage);
        }
    }

    /**
     * The code goes into both arg1 and arg2 and the text into obj. The Handler delivers the
     * message on its own looper, whichever thread calls this.
     */
    private void fail(int code, String message) {
        m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.UPGRADE_FAILED.getValue(), code, code, message));
    }

    /**
     * Runs on the pool thread. It finishes by sending exactly one result message, unless an
     * exception escapes to the runnable, which then reports it.
     */
    private void sendPostRequest() throws Exception {
        FDL.d(LOG_TAG, SEND_POST_REQUEST_URI + m_UriString);
        String responseBody = null;
        HttpURLConnection urlConnection = null;
        String refresherToken = null;
        String accessToken = null;
        // Zero means no HTTP status has been read yet; the catch blocks test for it to decide
        // whether a negative code should replace it.
        int responseCode = 0;// from the server
        boolean doInput = true;
        boolean doOutput = true;
        boolean useCaches = false;
        try {
            URL url = new URL(m_UriString);
            // When the host does not resolve, nothing is sent. Both tokens stay null and the
            // status stays 0, so the checks below end in fail(-800).
            InetAddress serverAddress = networkUtil.lookupHost(url);
            if (serverAddress != null) {
                FDL.d(LOG_TAG, SEND_POST_REQUEST_ADDRESS_FOUND + serverAddress);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(HTTP_TIMEOUT_HALF);
                urlConnection.setConnectTimeout(HTTP_TIMEOUT_HALF);
                urlConnection.setRequestMethod(POST);
                urlConnection.setDoInput(doInput);
                urlConnection.setDoOutput(doOutput);
                urlConnection.setUseCaches(useCaches);
                urlConnection.setRequestProperty(CHARSET, "UTF-8");
                String revision = params.getStringPref(m_Context, "meter_version", "");
                String buildno = MeterSdk.getMeterVersion(m_Context, m_packageName);
                // The upgrade values travel as request headers; the JSON body carries only the old
                // hardware id.
                networkUtil.addUpgradeHeaderInfo(urlConnection, m_BusinessUnit, m_CountryCode, m_PanelistId, m_OldHardwareId, m_NewHardwareId, m_Os, revision, buildno);
                networkUtil.logRequestHeaders(urlConnection);
                OutputStream outputStream = null;
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("x-odm-old_hardware_id", m_OldHardwareId);
                String postmsg = jsonObject.toString();
                FDL.d(LOG_TAG, SEND_POST_DATA + postmsg);
                outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(postmsg, 0, postmsg.length());
                bufferedWriter.flush();
                // getResponseCode completes the request and blocks for the status; an IOException
                // here falls into the IOException catch with responseCode still 0.
                responseCode = urlConnection.getResponseCode();

                // The body is read for every status, from the error stream when the status is not
                // 200, so server error text can be passed on as the failure message.
                responseBody = processResponseHandling(responseCode, urlConnection);

                networkUtil.logResponseHeaders(urlConnection);
                accessToken = urlConnection.getHeaderField("x-odm-authorization-token");
                if (accessToken != null) {
                    // The access token is stored with the largest long as its expiry value.
                    long expiryTime = Long.MAX_VALUE;
                    tokenUtil.setAccessToken(m_Context, accessToken, expiryTime);
                } else {
                    FDL.d(LOG_TAG, "accessToken was null");
                }

                refresherToken = urlConnection.getHeaderField("x-odm-refresher-token");
                if (refresherToken != null) {
                    MeterSdkPreferences.putString(m_Context, "prefKey_refreshToken", refresherToken);
                } else {
                    FDL.d(LOG_TAG, REFRESHER_TOKEN_WAS_NULL);
                }

                urlConnection.disconnect();
            } else {
                FDL.d(LOG_TAG, SEND_POST_REQUEST_ADDRESS_NULL);
            }
        } catch (MalformedURLException e) {
            responseCode = -704;
            FDL.e(LOG_TAG, "MalformedURLException",e);
        } catch (java.net.ProtocolException e) {
            responseCode = -703;
            FDL.e(LOG_TAG, "ProtocolException",e);
        } catch (IOException e) {
            FDL.e(LOG_TAG, "IOException",e);
            // When the exception came before any status was known, asking the connection again may
            // still yield the status and error body. If that also throws, -702 is used, and -701
            // if the status is still 0.
            if (responseCode == 0) {
                if (urlConnection != null) {
                    try {
                        responseCode = urlConnection.getResponseCode();
                        responseBody = processResponseHandling(responseCode, urlConnection);
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        FDL.e(LOG_TAG, "Exception",ex);
                        if (responseCode == 0) {
                            responseCode = -702;
                        }
                    }
                }
            }
            if (responseCode == 0) {
                responseCode = -701;
            }
            String messageToCrashlytics = REASON_UPGRADE;
            FDL.e(LOG_TAG, UNABLE_TO_SEND_POST, e);
            // The final response code, after the fallbacks above, is what gets written to the
            // crash log.
            CrashlyticsUtil.getInstance().log(m_Context, LOG_TAG, UNABLE_TO_SEND_POST, null, 0, messageToCrashlytics, m_UriString, responseCode, PlvResponses.getInstance(), e);
        } catch (Exception e) {
            FDL.e(LOG_TAG, SEND_POST_REQUEST_ERROR, e);
            responseCode = -700;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Both tokens must have been received
        boolean refreshTokenOrAccessTokenIsNull = (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refresherToken)) ? true : false;

        // The token check comes before the body check, so a 200 with a valid body still fails if
        // either header was missing or empty. A 503 without tokens reports 503; a 401 without
        // tokens reports -800.
        if (refreshTokenOrAccessTokenIsNull && (responseCode == 500 || responseCode == 502 || responseCode == 503 || responseCode == 504)) {
            // Server errors are reported with their own response code
            fail(responseCode, UNABLE_TO_FETCH_ACCESS_TOKENS_FROM_RESPONSE_CODE + responseCode);
            return;
        }

        if (refreshTokenOrAccessTokenIsNull) {
            fail(-800, UNABLE_TO_FETCH_ACCESS_TOKENS);
            return;
        }

        if (responseBody != null) {
            // A body the upgrade processor rejects is passed on as the message when the status is
            // not 200; with a 200 it counts as invalid and gives -801.
            if (!tdcpFormatFactory.getTdcpSendUpgrade().processUpgradeResponse(m_Context, responseBody)) {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    fail(responseCode, responseBody);
                    return;
                }
                FDL.e(LOG_TAG, "Exception", new Exception(INVALID_RESPONSE_BODY));
                fail(-801, INVALID_RESPONSE_BODY);
                return;
            }

            // An accepted body with a non-200 status still fails, using the body as the message
            // unless it is empty.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMesssage = !TextUtils.isEmpty(responseBody) ? responseBody : ERROR;
                fail(responseCode, errorMesssage);
                return;
            }

            // The success message is sent before the login state and sync time are stored, so a
            // handler running on another thread may see it before those writes land.
            m_Handler.sendMessage(Message.obtain(m_Handler, MeterAppMessageType.UPGRADE_SUCCESS.getValue(), responseCode, responseCode, UPGRADE_SUCCESSFUL));
            params.putStringPref(m_Context, "app_login_state", "logged_in");
            saveLastUpdateTime();

        } else {
            // responseBody is null when the body could not be read or the request never reached
            // the server, for example after a malformed URL.
            fail(-801, INVALID_RESPONSE_BODY);
        }
    }

    /**
     * Picks the error stream for any status other than 200 and the input stream for 200, and reads
     * the stream in 1024-byte chunks until read returns -1. Returns null if reading throws an
     * IOException.
     */
    private String processResponseHandling(int responseCode, HttpURLConnection urlConnection) {
        String responseBody = null;
        String funcName = PROCESS_RESPONSE_HANDLING;
        FDL.d(LOG_TAG, funcName);
        try {
            InputStream is;
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_ERROR + responseCode);
                is = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_UPGRADE);
                is = new BufferedInputStream(urlConnection.getInputStream());
            }
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
            // ByteArrayOutputStream.toString() decodes with the platform default charset.
            responseBody = baos.toString();
            FDL.d(LOG_TAG, PROCESS_RESPONSE_HANDLING_BODY + responseBody);

        } catch (IOException e) {
            FDL.e(LOG_TAG, PROCESS_RESPONSE_HANDLING_EXCEPTION,e);
        }
        return responseBody;
    }

    /**
     * Chooses a country code from two preferences and maps it to a calling code string, or returns
     * null. For example, an empty "countryid" and an "x-odm-country-code" of "FR" make "FR" the
     * code that is looked up.
     */
    private String getCountryCallingCode() {
        String osCountryCode = params.getStringPref(m_Context, "countryid");
        String iso3166CountryCode = params.getStringPref(m_Context, "x-odm-country-code");
        boolean isEmptyIsoCountryCode = TextUtils.isEmpty(osCountryCode);
        boolean isEmptyX_ODM_ISO_Country_Code = TextUtils.isEmpty(iso3166CountryCode);

        // "countryid" wins when set; otherwise the "x-odm-country-code" value is used.
        if(isEmptyIsoCountryCode) {
            osCountryCode = iso3166CountryCode;
        } else if(isEmptyX_ODM_ISO_Country_Code) {
            // When only "countryid" is set, it is copied into "x-odm-country-code", so later calls
            // find the value under that key as well.
            FDL.d(LOG_TAG, UPGRADING_FROM_ANDROID_ODM_COUNTRY_ID_TO_NEW_COUNTRY_CODE + osCountryCode);
            params.putStringPref(m_Context, "x-odm-country-code", osCountryCode);
        }

        String result = null;
        if(!TextUtils.isEmpty(osCountryCode)) {
            int index = localeUtils.getCountryCodeIndex(osCountryCode);
            // An index of -1 means LocaleUtils does not know the code, so the result stays null.
            // start does not treat that as a failure.
            if (index != -1) {
                result = localeUtils.getCountryCallingCodeAsString(index);
            } else {
                FDL.e(LOG_TAG, osCountryCode, new Exception());
            }
        } else if(isEmptyIsoCountryCode && isEmptyX_ODM_ISO_Country_Code){
            FDL.d(LOG_TAG, IONESCO_HOMER_UPGRADE);
            EulaConfigChangeListener.getInstance().setEulaUpdateOnUpgrade(m_Context);
        }
        return result;
    }

    /**
     * Stores the sync time twice, as the string from TimeUtils and as the current epoch
     * milliseconds.
     */
    private void saveLastUpdateTime() {
        String lastSyncTime = timeUtils.getLastSyncTime();
        params.putStringPref(m_Context, "last_sync_time", lastSyncTime);
        params.putLongPref(m_Context, "last_sync_time_as_long", System.currentTimeMillis());
    }

    /**
     * Wraps sendPostRequest for the thread pool. Any exception that escapes it, such as one raised
     * while the response body is processed, is reported as fail(-1, e.toString()).
     */
    private final Runnable runnable = new Runnable() {
        private final String LOG_TAG = TdcpSendUpgradeMsg.LOG_TAG + "::TdcpSendUpgradeMsgRunnable";

        @Override
        public void run() {
            try {
                FDL.d(LOG_TAG, "onStart");
                sendPostRequest();
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception",e);
                fail(-1, e.toString());
            }
            FDL.d(LOG_TAG, "onStart");
        }
    };
}
