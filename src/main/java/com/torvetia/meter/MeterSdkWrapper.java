/*
 * Connects an Android app's screens, broadcasts and push messages to a metering engine through one
 * MeterEngineHandler, one MeterUIInteractions helper and two main-thread Handlers. The order of
 * calls matters: onCreate(CollectionListener, String) creates the engine handler and must run
 * before any method that reads m_MeterEngineHandler without a null check, onStart registers the
 * receiver and the token and push listeners, and onDestroy undoes them. Broadcast intents enter
 * through MeterSdkWrapperReceiver, which calls the UI helper directly, posts a message to
 * m_AppHandler or m_FileOpsHandler, or forwards a message to the engine's own Handler.
 * m_AppHandler's ACK_INIT_MSG case finishes sign-in: it stores the panelist's device, country and
 * EULA data in preferences and then shows the device list, a device dialog, a retry dialog or the
 * main screen. Push data messages are rebroadcast as TDCP_COMMAND intents, so they reach the same
 * receiver.
 */
package com.torvetia.meter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.torvetia.meter.adapters.DeviceItem;
import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.fdl.FirebaseFDLSendVisitor;
import com.torvetia.meter.models.PushNotification;
import com.torvetia.meter.models.compliance.ParamItem;
import com.torvetia.meter.repository.ComplianceRepository;
import com.torvetia.meter.service.ComplianceAPIService;
import com.torvetia.meter.tdcp.ConfigChangeListener;
import com.torvetia.meter.tdcp.DefaultConfig;
import com.torvetia.meter.tdcp.FcmTdcpResponseVisitor;
import com.torvetia.meter.tdcp.MeterEngineHandler;
import com.torvetia.meter.tdcp.MeterSdkMessageType;
import com.torvetia.meter.tdcp.PlvResponses;
import com.torvetia.meter.tdcp.TdcpCommand;
import com.torvetia.meter.tdcp.TdcpFormatFactory;
import com.torvetia.meter.tdcp.TdcpSendPost;
import com.torvetia.meter.tdcp.TdcsCommand;
import com.torvetia.meter.tdcp.aws.TdcpGetCmdResponseProcessorAWSVisitor;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.meter.utilities.PushNotificationsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nielsen.metersdk.FcmListener;
import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterSdkInterface;
import nielsen.metersdk.QuietlyConnectVpnWhenNetworkAvailable;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.collector.CollectionListener;
import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.collector.MeterSdkCollectorInterface;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.fdl.FDLSendVisitor;
import nielsen.metersdk.fdl.FDLSendVisitorHandler;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.localvpn.VpnServiceUtil;
import nielsen.metersdk.localvpn.net.NetworkTracker;
import nielsen.metersdk.net.ConnectionTracker;
import nielsen.metersdk.networkops.AccessTokenRequestListener;
import nielsen.metersdk.networkops.ResponseAccessToken;
import nielsen.metersdk.networkops.ResponseVisitor;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.EulaNames;
import nielsen.metersdk.utilities.FirebaseData;
import nielsen.metersdk.utilities.MeterSdkCommand;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.TimeUtils;
import nielsen.metersdk.utilities.TokenRequestListener;
import nielsen.metersdk.utilities.TokenUtil;
import nielsen.metersdk.utilities.Utility;

import org.json.JSONObject;

public class MeterSdkWrapper {

    private final String TAG = "NMS" + ":MeterSdkWrapper";
    private final boolean TESTING = false;

    /**
     * Helpers are obtained through getInstance() while the wrapper is constructed and are kept for
     * its lifetime. Each wrapper shares them rather than building its own, except for the two
     * objects created with new below.
     */
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final TokenUtil tokenUtil = TokenUtil.getInstance();
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    private final MeterSdkCommand meterSdkCommand = MeterSdkCommand.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PLVUtil plvUtil = PLVUtil.getInstance();
    private final PlvResponses plvResponses = PlvResponses.getInstance();
    private final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();
    private final EulaNames eulaNames = EulaNames.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final DefaultConfig defaultConfig = DefaultConfig.getInstance();
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final PushNotificationsUtil pushNotificationsUtil = PushNotificationsUtil.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final VpnServiceUtil vpnServiceUtil = VpnServiceUtil.getInstance();
    /**
     * Each wrapper has its own instance. It is only switched on, by the receiver's
     * reconnect-on-network-available branch.
     */
    private final QuietlyConnectVpnWhenNetworkAvailable quietlyConnectVpnWhenNetworkAvailable
        = new QuietlyConnectVpnWhenNetworkAvailable();
    /**
     * The receiver's VPN_CONNECTION_STATE branch uses this service to post a "vpnPermission"
     * parameter of "connect" or "disconnect".
     */
    private final ComplianceAPIService complianceAPIService = new ComplianceAPIService(
        new ComplianceRepository());

    /**
     * This is the Context given to the constructor. onStart takes its own Context argument and the
     * receiver gets one in onReceive, and both of those shadow this field inside their bodies.
     */
    private final Context context;
    private final String packageName;
    /**
     * Built in the constructor. onStart attaches meterSdkAccessTokenRequestListener to it, and
     * every callback of that listener and onDestroy clear it again.
     */
    private final TokenRequestListener tokenRequestListener;
    /**
     * Null until onCreate(CollectionListener, String) runs, and replaced each time that method
     * runs. Some callers guard against null and only log a warning; the others assume it is set.
     */
    private MeterEngineHandler m_MeterEngineHandler;

    /**
     * Every UI action in this class goes through this helper. It wraps the listener and the SDK
     * interface given to the constructor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final MeterUIInteractions meterUIInteractions;
    /**
     * Used only by onStart, which passes it on when falling back to the default config.
     */
    private final ServerConfigType serverConfigType;
    /**
     * This annotation applies to RESPONSE_CODE, the next declaration after the blank line.
     */
    @SuppressWarnings("FieldCanBeLocal")

    private final String RESPONSE_CODE = "responseCode: ";
    /**
     * These are fixed log texts. Each one is only concatenated into FDL log calls and never
     * compared or parsed.
     */
    private final String EULA_ACCEPTED = "EULA accepted by user";
    private final String EULA_REFUSED = "EULA refused by user!";
    private final String EMULATE_EULA_UPDATE_RECEIVED = "EMULATE_EULA_UPDATE RECEIVED!";
    private final String EMULATE_DEUTSCH_EULA = "emulateDeutschEula=";
    private final String SEND_FCM_TOKEN_TO_SERVER = "sendFcmTokenToServer, token: ";
    private final String ALREADY_SENT_FCM_TOKEN_TO_SERVER =
        "sendFcmTokenToServer - already sent token: ";
    private final String EMPTY_FCM_NOTIFICATION = "Empty FCM notification received!";
    private final String SCHEDULE_PLV_FOR_LATER = "Schedule PLV for later: ";

    private boolean mSigningInDevice = false;

    /**
     * One receiver instance serves the whole lifetime of the wrapper. It is registered in onStart
     * and unregistered in onDestroy.
     */
    private final MeterSdkWrapperReceiver meterSdkWrapperReceiver = new MeterSdkWrapperReceiver();
    private final String LAUNCHING = "Launching \"";
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * wrapper, so the wrapper must be constructed on a thread that has a Looper, such as the main
     * thread. The same holds for m_AppHandler.
     */
    private final Handler m_FileOpsHandler = new Handler() {
        private final String TAG = "NMS" + ":FileOpsHandler";

        public void handleMessage(Message msg) {
            try {
                // msg.what comes from the receiver's FILE_OPS branch, which copies the intent's
                // "type" extra into it.
                MeterEventMessageType type = MeterEventMessageType.convert(msg.what);
                FDL.d(TAG, "handleMessage: " + type.toString() + msg.toString());
                switch (type) {
                    // EMAIL_FDL and EMAIL_FDL_405 take the same path: both broadcast the feedback
                    // intent.
                    case EMAIL_FDL:
                        showFeedbackWebView();
                        break;
                    case STORE_FDL:
                        // forceSending is called first, then the log is stored under this
                        // handler's TAG.
                        FDL.forceSending(context);
                        FDL.storeFDL(context, TAG);
                        break;
                    case EMAIL_FDL_405:
                        showFeedbackWebView();
                        break;
                    case EXIT_APP:
                        meterUIInteractions.closeApp();
                        break;
                    default:
                        // Unknown types go to the base Handler, whose handleMessage does nothing.
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                // Exceptions are logged and not rethrown, so a bad message does not end the main
                // looper.
                FDL.e(TAG, "Exception", e);
            }
        }
    };

    /**
     * onStart sets this flag and nothing in this class sets it back to false. A second onDestroy
     * therefore unregisters again, and the IllegalArgumentException catch there absorbs the
     * failure.
     */
    private boolean meterSdkWrapperReceiverRegistered = false;
    private final String LOGIN_ENTERED = "Login entered: ";
    private final String DEVICE_SELECTED = "Device selected: ";
    private final String UNABLE_TO_DOWNLOAD_EULA = "Unable to download Eula - retry";

    private final String TEMPORARY_PANELIST_IS_NOT_VALID = "Temporary Panelist is not valid - retry";
    private final String TEMPORARY_PANELIST_IS_VALID = "Temporary Panelist is valid valid";
    private final String PANELIST_IS_NOT_VALID = "Panelist is not valid - retry";
    private final String LOCALE_LANGUAGE = "Locale Language: ";
    private final String COUNTRY = " Country: ";
    private final String VPN_CONNECT_PRESSED = "VPN Connect pressed";
    private final String ACK_EULA_FAILURE = "ACK EULA_STATUS_REPORT failure! Response code: ";
    private final String ACK_EULA_SUCCESS = "ACK EULA_STATUS_REPORT success!";
    private final String SKIP_DEFAULT_CONFIG = "Skipping default config...";

    /**
     * Handles app-level MeterAppMessageType messages. They are posted by the receiver and by
     * onNoToken, and the handler is also passed to the login helper and to eulaUtil so they can
     * post replies here.
     */
    private final Handler m_AppHandler = new Handler() {

        private final String TAG = "NMS" + ":MeterSdkWrapper" + ":AppHandler";
        private final String UPDATE_COUNTRY_CODE = "updateCountryLocaleCode - countryId: ";
        private final String DEVICE_LABEL_NOT_NULL = "handleMessage - ACK_INIT_MSG device label: ";
        private final String DEVICE_LINK_VALUE = "handleMessage - ACK_INIT_MSG device link: ";
        private final String ONE_DEVICE = "Panelist id received one device: ";
        private final String MORE_THAN_ONE_OUTSTANDING_DEVICE_ =
            "Panelist id received more than one device: ";

        private final String NAMES = "names";
        private final String SPACE = " ";
        private final String SPACE_EQUALS_SPACE = SPACE + "=" + SPACE;
        private final String DEVICE_LINK = "deviceLink";
        private final String DEVICE_LABEL = "deviceLabel";

        public void handleMessage(Message msg) {
            try {
                FDL.d(TAG, "handleMessage: " + msg.toString());
                MeterAppMessageType messageType = MeterAppMessageType.convert(msg.what);
                // The login helper is fetched from the factory on every message, so each message
                // is handled by whichever helper the factory returns at that moment.
                LoginHelperBase loginHelper = LoginHelperFactory.getInstance().getLoginHelper();

                FDL.d(TAG, "handleMessage: " + messageType);

                switch (messageType) {

                    // LIMIT_RETRY_YES, CANCELED_PANELIST_ID_ENTRY, UPDATE_STATUS_CHECK and
                    // TURN_USAGE_ON are accepted but do nothing, which keeps them out of the
                    // default branch.
                    case LIMIT_RETRY_YES:
                        break;
                    case LIMIT_RETRY_NO:
                        // Passes -105 and GENERAL_FAILURE to the dialog helper, the same pair
                        // onStart uses when the default config fails.
                        meterUIInteractions.
                            displayDialog(-105,
                                MeterAppMessageType.GENERAL_FAILURE);
                        break;
                    case CANCELED_PANELIST_ID_ENTRY:
                        break;
                    case ENTERED_CREDENTIALS:
                        // obj is the three-element array built by the receiver's
                        // ENTERED_CREDENTIALS branch: user name, password and access token. The
                        // indexing below assumes all three entries are present.
                        String[] loginCredentials2 = (String[]) msg.obj;
                        loginHelper.processCredentials(context, m_AppHandler, meterUIInteractions,
                            tokenRequestListener, packageName, loginCredentials2[0],
                            loginCredentials2[1], loginCredentials2[2]);
                        FDL.d(TAG, LOGIN_ENTERED + loginCredentials2[0]);
                        break;
                    case ENTERED_CREDENTIALS_MOBILE:
                        // obj is the four-element array from the receiver's
                        // ENTERED_CREDENTIALS_MOBILE branch: user name, password, mobile id and
                        // panelist id, in that order.
                        String[] credentials = (String[]) msg.obj;
                        loginHelper.processCredentialsMobileID(context, m_AppHandler,
                            meterUIInteractions, credentials[0], credentials[1], credentials[2],
                            credentials[3]);
                        FDL.d(TAG, DEVICE_SELECTED + credentials[0]);
                        break;
                    case UPDATE_STATUS_CHECK:
                        break;
                    case GENERAL_FAILURE:
                        MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                        // A general failure returns to the main screen with status INACTIVE and
                        // the flag set to true.
                        meterUIInteractions.showMainUI(meterSdkState,
                            MeterUIInteractions.Status.INACTIVE, true);
                        break;
                    case NO_DATA_CONNECTION:
                        try {
                            // Sign-in is stopped before a settings screen opens, so no sign-in
                            // continues in the background.
                            loginHelper.stopSigningIn(context);
                            ConnectivityManager connectivityManager =
                                (ConnectivityManager) context.getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
                            NetworkTracker networkTracker = NetworkTracker.getInstance();
                            NetworkInfo networkInfo = networkTracker.
                                getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
                            if (networkInfo != null) {
                                boolean isMobileNetworkAvailable = networkInfo.isAvailable();
                                Intent intent = new Intent();
                                // The screen depends on the mobile network. If it reports not
                                // available, the Wi-Fi settings open; if it is available, the
                                // general settings open. Example: with no SIM data available,
                                // isAvailable() is false and ACTION_WIFI_SETTINGS is used.
                                String action = !isMobileNetworkAvailable ?
                                    Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_SETTINGS;
                                intent.setAction(action);
                                // FLAG_ACTIVITY_NEW_TASK is required because the stored Context
                                // may not be an Activity, and starting an activity from a
                                // non-Activity Context without it throws.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                // When no mobile NetworkInfo is returned, nothing opens and only a
                                // custom event is logged.
                                crashlyticsUtil.logCustom("NetworkInfoWasNull");
                            }
                        } catch (Exception e) {
                            crashlyticsUtil.e(TAG, "Exception", e);
                        }
                        break;
                    case RESET_PASSWORD:
                        LinkUtils linkUtils = LinkUtils.getInstance();
                        // Picks a link from the "forgot_password_links" set for the current EULA
                        // locale. When no link is selected, nothing is launched.
                        String selectedUrl = linkUtils.selectLink(context,
                            "forgot_password_links",
                            eulaUtil.getLocale(context, false));
                        FDL.d(TAG, LAUNCHING + selectedUrl + "\"");
                        if (selectedUrl != null) {
                            Uri selectedUri = Uri.parse(selectedUrl);
                            meterUIInteractions.handleActionView(context, selectedUri);
                        }
                        break;
                    case ENROLL:
                        meterUIInteractions.launchEnrollmentBrowser();
                        break;
                    case EULA_ACCEPT:
                        acceptEula();
                        break;
                    case EULA_REFUSE:
                        // obj is the Eula that the receiver's TYPE branch attaches only for
                        // EULA_REFUSE.
                        Eula refuseEula = (Eula) msg.obj;
                        refuseEula(refuseEula);
                        break;
                    case SHUT_DOWN:
                        meterUIInteractions.closeApp();
                        break;
                    case CONNECT_VPN:
                        FDL.d(TAG, VPN_CONNECT_PRESSED);
                        // The VPN connect request is handed on as a broadcast. This receiver does
                        // not register that action itself.
                        context.sendBroadcast(new Intent("com.torvetia.intent.VPN_CONNECT"));
                        break;
                    case TURN_USAGE_ON:
                        break;
                    case INCORRECT_EMAIL_ADDRESS:
                        // An incorrect email, an unverified email and a not-synched account all
                        // send the user back to the sign-in screen.
                        meterUIInteractions.showSignInUI();
                        break;
                    case EMAIL_NOT_VERIFIED:
                        meterUIInteractions.showSignInUI();
                        break;
                    case NOT_SYNCHED:
                        meterUIInteractions.showSignInUI();
                        break;
                    case ACK_INIT_MSG:
                        // ACK_INIT_MSG arrives from the login flow, or from onNoToken with arg2
                        // set to -500. arg2 is treated as the HTTP-style response code.
                        meterUIInteractions.dismissOpenDialog();

                        // Sign-in is stopped before any branch runs, so every early return below
                        // still leaves it stopped.
                        loginHelper.stopSigningIn(context);

                        Bundle bundle;
                        int responseCode = msg.arg2;
                        FDL.d(TAG, RESPONSE_CODE + responseCode);
                        // Only code 200 continues sign-in. Any other code, such as the -500 from
                        // onNoToken, goes to handlePlvError.
                        if (responseCode == 200) {
                            meterUIInteractions.hideKeyBoard();

                            // The login result Bundle carries the panelist id, mobile ids,
                            // devices, device links, device label, country, EULA version and
                            // links, and a download-failure flag.
                            bundle = (Bundle) msg.obj;
                            String panelistId = bundle.getString("panelistid");
                            loginHelper.handleAckInitResponse(context, TAG, panelistId);
                            ArrayList<String> mobileId = bundle.getStringArrayList("mobileid");
                            ArrayList<DeviceItem> names =
                                bundle.getParcelableArrayList("devices");
                            ArrayList<String> deviceLinks =
                                bundle.getStringArrayList("devicelink");
                            String deviceLabel = bundle.getString("devicelabel");
                            String countryId = bundle.getString("countryid");
                            String eulaVersion = bundle.getString("version");
                            ArrayList<Eula> eulaLinks =
                                bundle.getParcelableArrayList("eula_links");
                            boolean isUnableToDownloadEula =
                                bundle.getBoolean("unable_to_download_eula", false);

                            // In skip-EULA mode, processAckInit receives the country and the whole
                            // mobile id list, and none of the device or EULA data is stored by
                            // handleEula.
                            if (meterUIInteractions.isSkipEula()) {
                                loginHelper.processAckInit(context, meterUIInteractions,
                                    countryId, mobileId);
                                return;
                            }

                            // A failed EULA download stops here with a retry dialog, before any
                            // device data is stored.
                            if (isUnableToDownloadEula) {
                                FDL.d(TAG, UNABLE_TO_DOWNLOAD_EULA);
                                meterUIInteractions.displayRetryDialogFromDownloadFailure();
                                return;
                            }

                            // With more than one device, the device list UI is shown and the
                            // single-device path below is skipped entirely.
                            if (names != null && names.size() > 1) {
                                FDL.d(TAG, MORE_THAN_ONE_OUTSTANDING_DEVICE_ +
                                    panelistId + SPACE +
                                    "mobile_id" + SPACE_EQUALS_SPACE + mobileId + SPACE +
                                    NAMES + SPACE_EQUALS_SPACE + names + SPACE +
                                    DEVICE_LINK + SPACE_EQUALS_SPACE + deviceLinks + SPACE +
                                    "countryid" + SPACE_EQUALS_SPACE + countryId + SPACE +
                                    "eula_version" + SPACE_EQUALS_SPACE + eulaVersion + SPACE +
                                    "eula_links" + SPACE_EQUALS_SPACE + eulaLinks);
                                updateCountryLocaleCode(countryId);

                                // When validatePanelistTemporary returns true, the retry dialog is
                                // shown, but execution still goes on to store the country and show
                                // the device list.
                                if (plvUtil.validatePanelistTemporary(TAG, panelistId)) {
                                    FDL.d(TAG, TEMPORARY_PANELIST_IS_NOT_VALID);
                                    meterUIInteractions.displayRetryDialog();
                                } else {
                                    FDL.d(TAG, TEMPORARY_PANELIST_IS_VALID);
                                }

                                // The user name and password in the Bundle are passed on to the
                                // device list screen.
                                String username = bundle.getString("username");
                                String password = bundle.getString("password");
                                handleDeviceList(names, username, password, panelistId);

                                return;
                            }

                            // A list only yields a value when it has exactly one entry. Example:
                            // mobileId ["a","b"] gives null, and ["a"] gives "a". names has at
                            // most one entry here, because longer lists returned above.
                            String singleMobileId = (mobileId != null && mobileId.size() == 1) ?
                                mobileId.get(0) : null;
                            String deviceLink = (deviceLinks != null && deviceLinks.size() == 1) ?
                                deviceLinks.get(0) : null;
                            String deviceName = (names != null && names.size() == 1) ?
                                names.get(0).name : null;
                            // A missing label falls back to the single device's name. Example:
                            // devicelabel absent and devices [Phone] gives deviceLabel "Phone".
                            deviceLabel = (deviceLabel == null && deviceName != null) ? deviceName :
                                deviceLabel;
                            FDL.d(TAG, ONE_DEVICE + panelistId + SPACE +
                                "mobile_id" + SPACE_EQUALS_SPACE + singleMobileId + SPACE +
                                DEVICE_LABEL + SPACE_EQUALS_SPACE + deviceLabel + SPACE +
                                DEVICE_LINK + SPACE_EQUALS_SPACE + deviceLinks + SPACE +
                                "countryid" + SPACE_EQUALS_SPACE + countryId + SPACE +
                                "eula_version" + SPACE_EQUALS_SPACE + eulaVersion + SPACE +
                                "eula_links" + SPACE_EQUALS_SPACE + eulaLinks);

                            // Data is stored before the panelist check, so the preferences keep
                            // these values even when the retry dialog follows.
                            handleEula(panelistId, singleMobileId, deviceLabel, countryId, eulaVersion,
                                eulaLinks);
                            // When validatePanelist returns true, the retry dialog is shown and
                            // handleDevice is skipped.
                            if (plvUtil.validatePanelist(context, TAG)) {
                                FDL.d(TAG, PANELIST_IS_NOT_VALID);
                                meterUIInteractions.displayRetryDialog();
                                return;
                            }

                            handleDevice(deviceLabel, deviceLink);

                        } else {
                            // Every non-200 code, including negative ones, is passed with the
                            // original message to the login helper.
                            loginHelper.handlePlvError(context, m_AppHandler, msg, meterUIInteractions,
                                tokenRequestListener, packageName, responseCode);
                        }
                        break;
                    case ACK_EULA_STATUS_REPORT:
                        // obj is a Boolean where true means failure, and arg2 carries the code. A
                        // null obj fails the unboxing, and the outer catch then logs it.
                        boolean isAckFailure = (boolean) msg.obj;
                        if (isAckFailure) {
                            FDL.d(TAG, ACK_EULA_FAILURE + msg.arg2);
                        } else {
                            FDL.d(TAG, ACK_EULA_SUCCESS);
                        }
                        break;
                    default:
                        super.handleMessage(msg);

                }
            } catch (Exception e) {
                // Any exception in a case, such as a wrong obj type or a missing array entry, is
                // logged here and the message is dropped.
                crashlyticsUtil.e(TAG, "Exception", e);
            }
        }

        // Stores the single-device result. The mobile id and device label are written even when
        // they are null, while the EULA version and links are written only when present, so a
        // missing value keeps whatever was saved before.
        private void handleEula(String panelistId, String mobileId, String deviceLabel,
                                String countryId, String eulaVersion, ArrayList<Eula> eulaLinks) {
            LoginHelperBase loginHelper = LoginHelperFactory.getInstance().getLoginHelper();
            loginHelper.handleEula(context, panelistId);

            params.putStringPref(context, "mobile_id", mobileId);
            params.putStringPref(context, "devicelabel", deviceLabel);

            updateCountryLocaleCode(countryId);

            if (eulaVersion != null) {
                params.putStringPref(context, "eula.version", eulaVersion);
            }

            if (eulaLinks != null) {
                eulaUtil.saveEULALinks(context, eulaLinks);
            }
        }

        // Null or empty country ids only log a warning, and the previously stored
        // "x-odm-country-code" stays in place.
        public void updateCountryLocaleCode(String countryId) {
            if (countryId != null && !countryId.isEmpty()) {
                params.putStringPref(context, "x-odm-country-code", countryId);
            } else {
                FDL.w(TAG, UPDATE_COUNTRY_CODE + countryId);
            }
        }

        // The label wins over the link, and both are passed to the dialog either way. The literal
        // text "null" counts as no label. Example: label "null" with link "x" takes the second
        // branch, and both null lead to the main screen with status ACTIVE.
        private void handleDevice(String deviceLabel, String deviceLink) {
            if (deviceLabel != null && deviceLabel.compareTo("null") != 0) {
                FDL.d(TAG, DEVICE_LABEL_NOT_NULL + deviceLabel);
                meterUIInteractions.displayMultiDeviceDialog(deviceLabel, deviceLink);
            } else if (deviceLink != null) {
                FDL.d(TAG, DEVICE_LINK_VALUE + deviceLink);
                meterUIInteractions.displayMultiDeviceDialog(deviceLabel, deviceLink);
            } else {
                MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                meterUIInteractions.checkAppSettingsAndShowMainUI(
                    meterSdkState, MeterUIInteractions.Status.ACTIVE, false);
            }

            // Whichever branch ran, the sign-in reminder is cancelled and the locale at init is
            // recorded.
            meterUIInteractions.cancelSignInReminder();

            Locale currentLocale = Locale.getDefault();
            String currentLocaleLanguage = currentLocale.getLanguage();
            String currentLocaleCountry = currentLocale.getCountry();

            params.putStringPref(context, "locale_language_at_init", currentLocaleLanguage);
            params.putStringPref(context, "locale_country_at_init", currentLocaleCountry);

            // "locale" stores only the country code, the same value as "locale_country_at_init".
            params.putStringPref(context, "locale", currentLocale.getCountry());

            FDL.d(TAG, LOCALE_LANGUAGE + currentLocaleLanguage + COUNTRY + currentLocaleCountry);
        }

        // Marks sign-in as in progress and logged in, then shows a progress dialog before the
        // device list so that the user picks a device.
        private void handleDeviceList(ArrayList<DeviceItem> names, String username, String password,
                                      String panelistId) {
            params.putBoolPref(context, "SigningIn", true);

            params.putStringPref(context, "app_login_state", "logged_in");

            meterUIInteractions.displayProgressDialog("SigningIn");
            meterUIInteractions.showDeviceListUI(names, username, password, panelistId);
        }
    };

    /**
     * All five callbacks share one path. They clear the listener, then either run
     * processCredentials again when tokenUtil says a token is needed here, or call onNoToken. Even
     * onRequestCompleted takes this path.
     */
    private final AccessTokenRequestListener meterSdkAccessTokenRequestListener =
        new AccessTokenRequestListener() {

            private final String TAG = "NMS" + ":MeterSdkAccessTokenRequestListener";

            @Override
            public void onExpiredToken() {
                FDL.d(TAG, "onExpiredToken");
                tokenRequestListener.clearListener();
                if (tokenUtil.isAccessTokenNeededHere(context)) {
                    LoginHelperFactory.getInstance().getLoginHelper().processCredentials(
                        context, m_AppHandler, meterUIInteractions, tokenRequestListener,
                        packageName);
                } else {
                    onNoToken();
                }
            }

            @Override
            public void onInvalidToken() {
                FDL.d(TAG, "onInvalidToken");
                tokenRequestListener.clearListener();
                if (tokenUtil.isAccessTokenNeededHere(context)) {
                    LoginHelperFactory.getInstance().getLoginHelper().processCredentials(
                        context, m_AppHandler, meterUIInteractions, tokenRequestListener,
                        packageName);
                } else {
                    onNoToken();
                }
            }

            @Override
            public void onRequestCompleted(
                ResponseAccessToken accessToken, int responsecode, int count) {
                FDL.d(TAG, "onRequestCompleted: ");
                tokenRequestListener.clearListener();
                if (tokenUtil.isAccessTokenNeededHere(context)) {
                    LoginHelperFactory.getInstance().getLoginHelper().processCredentials(
                        context, m_AppHandler, meterUIInteractions, tokenRequestListener,
                        packageName);
                } else {
                    onNoToken();
                }
            }

            @Override
            public void onTokenRequestError(Exception e, int responsecode, int count) {
                FDL.e(TAG, "onTokenRequestError", e);
                tokenRequestListener.clearListener();
                if (tokenUtil.isAccessTokenNeededHere(context)) {
                    LoginHelperFactory.getInstance().getLoginHelper().processCredentials(
                        context, m_AppHandler, meterUIInteractions, tokenRequestListener,
                        packageName);
                } else {
                    onNoToken();
                }
            }

            @Override
            public void onRetriesExpired(String responsecode, int count) {
                FDL.d(TAG, "onRetriesExpired - count: ");
                tokenRequestListener.clearListener();
                if (tokenUtil.isAccessTokenNeededHere(context)) {
                    LoginHelperFactory.getInstance().getLoginHelper().processCredentials(
                        context, m_AppHandler, meterUIInteractions, tokenRequestListener,
                        packageName);
                } else {
                    onNoToken();
                }
            }


            // Reuses the login helper's Bundle to post ACK_INIT_MSG with arg2 -500, so
            // m_AppHandler routes it to handlePlvError. arg1 is the Bundle's "last_sync_time" int,
            // which is 0 when that key is missing.
            private void onNoToken() {

                Bundle bundle =
                    LoginHelperFactory.getInstance().getLoginHelper().getBundle();

                int opcode = bundle.getInt("last_sync_time");
                m_AppHandler.sendMessage(
                    Message.obtain(m_AppHandler, MeterAppMessageType.ACK_INIT_MSG.getValue()
                        , opcode, -500, bundle));
            }
        };

    /**
     * The messaging token is sent to the server when it is new; a push message's data runs as a
     * TDCP command (its "command" and "data"), its notification goes into the notifications list.
     */
    private final FcmListener fcmListener = new FcmListener() {
        // A refreshed token is sent only when it differs from the one stored under
        // "fcm_token_report".
        @Override
        public void onTokenRefreshed(String token) {
            sendFcmTokenToServerIfNew(token);
        }

        @Override
        public void onDataMessage(Map<String, String> data) {
            // setPackage keeps the broadcast inside this app. Each data entry becomes a string
            // extra, and the receiver reads the "command" and "data" extras.
            Intent intent = new Intent("com.torvetia.intent.TDCP_COMMAND").setPackage(context.getPackageName());
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            context.sendBroadcast(intent);
        }

        @Override
        public void onNotificationMessage(String title, String body) {
            // Title and body go to handleFcmNotification, which decides which one to keep.
            handleFcmNotification(title, body);
        }
    };

    /**
     * The constructor only stores its arguments and builds the token listener and UI helper. The
     * engine handler is created later, in onCreate(CollectionListener, String).
     */
    public MeterSdkWrapper(
        Context context, String packageName,
        final ServerConfigType serverConfigType,
        final MeterSdkWrapperListener meterSdkWrapperListener,
        final MeterSdkInterface meterSdkInterface) {

        FDL.d(TAG, TAG);
        this.context = context;
        this.packageName = packageName;
        this.tokenRequestListener =
            new TokenRequestListener(context,
                new ResponseVisitor(TAG, context), packageName);
        this.serverConfigType = serverConfigType;
        this.meterUIInteractions = new MeterUIInteractions(meterSdkWrapperListener,
            meterSdkInterface);
    }

    /**
     * Creates the engine handler, initialises the parameter store, writes the business unit and
     * resets the per-create counter to 0.
     */
    public void onCreate(final CollectionListener collectionListener, String x_odm_business_unit) {

        FDL.d(TAG, "onCreate" + x_odm_business_unit);

        m_MeterEngineHandler = new MeterEngineHandler(this.context, MeterSdkWrapper.this);
        params.init(context, packageName);
        params.putStringPref(context, "x-odm-business-unit", x_odm_business_unit);
        FDL.d(TAG, "x-odm-business-unit" + x_odm_business_unit);
        params.putLongPref(context, "periodic_total_since_meter_on_create", 0L);

        MeterSdkCollectorInterface meterSdkCollector = MeterSdkCollector.getInstance(this.context);
        // Existing collection listeners are removed first, so only the listener given here stays
        // registered.
        meterSdkCollector.removeAllCollectionListeners();
        meterSdkCollector.addCollectionListener(collectionListener);

        List<FDLSendVisitor> sendVisitorList = FDLSendVisitorHandler.getInstance().getSendVisitorList();
        // The send visitor list is cleared before one visitor is added, so repeated onCreate calls
        // do not stack visitors.
        sendVisitorList.clear();
        sendVisitorList.add(new FirebaseFDLSendVisitor());
    }


    /**
     * Starts connection tracking, falls back to the default config when the panelist check
     * requires it, and then registers for the broadcasts this wrapper handles.
     */
    public void onStart(Context context) {

        FDL.d(TAG, "onStart");

        connectionTracker.start(context, packageName);

        // an invalid panelist id falls back to the default config
        if (plvUtil.validatePanelist(context, TAG)) {
            boolean isError =
                defaultConfig.setDefaultConfig(context, packageName, serverConfigType, true, TAG);
            // A true result from setDefaultConfig means an error, and the user then gets the -105
            // dialog.
            if (isError) {
                meterUIInteractions.displayDialog(-105,
                    MeterAppMessageType.GENERAL_FAILURE);
            }
        } else {
            FDL.d(TAG, SKIP_DEFAULT_CONFIG);
        }
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.torvetia.intent.ENTERED_CREDENTIALS");
        intentFilter.addAction("com.torvetia.intent.TYPE");
        intentFilter.addAction("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE");
        intentFilter.addAction("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING");
        intentFilter.addAction("com.torvetia.intent.EULA_STATUS_UPDATE");
        intentFilter.addAction("com.torvetia.intent.EMULATE_EULA_UPDATE");
        intentFilter.addAction("com.torvetia.intent.EULA_UPDATE_RECEIVED");
        intentFilter.addAction("nielsen.metersdk.intent.ACTION_SHOW_MAIN");

        intentFilter.addAction("com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE");
        intentFilter.addAction("com.torvetia.intent.ACTION_WRAPPER_CANCEL_NOTIFICATION");

        intentFilter.addAction("com.torvetia.intent.VPN_CONNECTION_STATE");
        intentFilter.addAction("com.torvetia.intent.VPN_ACTIVE_CONNECT_ATTEMPT");

        intentFilter.addAction("nielsen.metersdk.intent.DATA_ROAMING_DISABLED");
        intentFilter.addAction("nielsen.metersdk.intent.DATA_ROAMING_ENABLED");
        intentFilter.addAction("nielsen.metersdk.intent.NETWORK_HOME");

        intentFilter.addAction("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS");
        intentFilter.addAction("com.torvetia.intent.TDCP_COMMAND");
        intentFilter.addAction("heartbeat");

        intentFilter.addAction("com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE");
        intentFilter.addAction("com.torvetia.intent.PRIVATE_DNS_DETECTED");

        intentFilter.addAction("com.torvetia.intent.SET_FSM_STATE");

        intentFilter.addAction("com.torvetia.intent.ACTION_FULLSCREEN_INTENT");

        intentFilter.addAction("com.torvetia.intent.FILE_OPS");

        intentFilter.addAction("com.torvetia.intent.ACTION_UPDATE_STATUS");
        intentFilter.addAction("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER");

        intentFilter.addAction("com.torvetia.intent.ACTION_DISABLE_VPN_INTENT");

        // RECEIVER_NOT_EXPORTED stops other apps from sending these actions to this receiver.
        // Broadcasts from this app, including the push listener's TDCP_COMMAND, still arrive.
        ContextCompat.registerReceiver(context, meterSdkWrapperReceiver, intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED);
        meterSdkWrapperReceiverRegistered = true;
        // Both listeners are attached only after the receiver is registered. onDestroy detaches
        // them.
        tokenRequestListener.setListener(meterSdkAccessTokenRequestListener);
        MeterSdk.setFcmListener(fcmListener);
    }

    /**
     * Reverses onStart and onCreate: it stops sign-in, unregisters the receiver, drops pending
     * STARTUP messages from the engine, stops tracking and detaches the token and push listeners
     * before the UI helper is destroyed.
     */
    public void onDestroy() {

        FDL.d(TAG, "onDestroy");

        LoginHelperBase loginHelper = LoginHelperFactory.getInstance().getLoginHelper();
        loginHelper.stopSigningIn(context);

        try {
            if (meterSdkWrapperReceiverRegistered) {
                context.unregisterReceiver(meterSdkWrapperReceiver);
            }
        } catch (IllegalArgumentException e) {
            crashlyticsUtil.e(TAG, "Exception", e);
        }

        if (m_MeterEngineHandler != null) {
            // Only STARTUP messages are removed. Other messages queued on the engine's Handler
            // stay queued.
            m_MeterEngineHandler.getMeterEngineHandler().
                removeMessages(MeterSdkMessageType.STARTUP.getValue());
        } else {
            FDL.w(TAG, "null");
        }

        connectionTracker.stop(context);
        tokenRequestListener.clearListener();
        MeterSdk.setFcmListener(null);
        meterUIInteractions.onDestroy();
    }

    @SuppressWarnings("unused")
    public void showSignInUI(Context context) {
        meterUIInteractions.showSignInUI(context);
    }

    /**
     * Needs onCreate(CollectionListener, String) to have run first; otherwise the engine
     * components are not created and only a warning is logged.
     */
    @SuppressWarnings("unused")
    public void onCreate() {
        FDL.d(TAG, "onCreate");

        meterUIInteractions.onCreate(MeterSdkWrapper.this);

        if (m_MeterEngineHandler != null) {
            m_MeterEngineHandler.createComponents(context);
        } else {
            FDL.w(TAG, "null");
        }
    }

    /**
     * Like the stop and destroy methods below, this only logs a warning when the engine handler
     * has not been created.
     */
    public void startMeterEngineComponents() {
        if (m_MeterEngineHandler != null) {
            m_MeterEngineHandler.startComponents();
        } else {
            FDL.w(TAG, "null");
        }
    }

    public void stopMeterEngineComponents(boolean isTryToSend) {
        if (m_MeterEngineHandler != null) {
            m_MeterEngineHandler.stopComponents(isTryToSend);
        } else {
            FDL.w(TAG, "null");
        }
    }

    private void destroyMeterEngineComponents() {
        if (m_MeterEngineHandler != null) {
            m_MeterEngineHandler.destroyComponents();
        } else {
            FDL.w(TAG, "null");
        }
    }

    /**
     * Records acceptance, cancels the EULA reminder and shows the main screen with status ACTIVE.
     * Only then does it post ACCEPT_EULA to the engine's Handler.
     */
    private void acceptEula() {
        FDL.d(TAG, EULA_ACCEPTED);
        eulaUtil.acceptEula(context, packageName, m_AppHandler);
        meterUIInteractions.cancelEulaReminder();
        MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
        meterUIInteractions.showMainUI(meterSdkState, MeterUIInteractions.Status.ACTIVE, true);
        Handler meterEngineHandler = m_MeterEngineHandler.getMeterEngineHandler();
        meterEngineHandler.sendMessage(
            Message.obtain(meterEngineHandler, MeterSdkMessageType.ACCEPT_EULA.getValue()));
    }

    /**
     * After the refusal is reported, the user gets the -300 dialog, whose follow-up message type
     * is SHUT_DOWN.
     */
    private void refuseEula(Eula eula) {
        FDL.d(TAG, EULA_REFUSED);
        eulaUtil.refuseEula(context, packageName, m_AppHandler, eula);
        meterUIInteractions.
            displayDialog(-300, MeterAppMessageType.SHUT_DOWN);
    }

    private void showFeedbackWebView() {
        Intent intent = new Intent();
        // The action is used exactly as spelled, "SHOW_FEEBACK", so a listener must match that
        // text.
        intent.setAction("com.torvetia.intent.SHOW_FEEBACK");
        context.sendBroadcast(intent);
    }

    /**
     * The engine handles the raw message first, then the same string is passed to the config
     * updater with the flag set to false.
     */
    public void handleMessage(String msg) {
        TdcpFormatFactory factory = TdcpFormatFactory.getInstance();

        m_MeterEngineHandler.handleMessage(msg);

        factory.getTdcpGetConfig().updateOdmConfig(context, packageName, msg, false,
            ConfigChangeListener.getInstance());
    }

    public void handleFcmNotification(String title, String text) {
        // The body is preferred and the title is the fallback. Example: title "Hi" with an empty
        // body gives "Hi", and both empty only log a warning.
        String notificationText = (! TextUtils.isEmpty(text)) ? text :
            (! TextUtils.isEmpty(title)) ? title : null;
        if (notificationText == null) {
            FDL.w(TAG, EMPTY_FCM_NOTIFICATION);
            return;
        }

        long timeInMs = TimeUtils.getTimeInMs();
        // The notification id is the current time in milliseconds as text, and the notification is
        // created with false as its flag.
        PushNotification pushNotification = new PushNotification(String.valueOf(timeInMs),
                                                                 notificationText, false);
        pushNotificationsUtil.addNotification(context, pushNotification);

        // The UI helper is told about the notification only after it has been added to the stored
        // list.
        meterUIInteractions.handleFcmNotification();
    }

    /**
     * Needs the engine handler to exist. The status is computed by the UI helper from the engine
     * state and the given extra.
     */
    public MeterUIInteractions.Status getStatus(String extra) {
        MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
        return meterUIInteractions.getStatus(meterSdkState, extra);
    }

    public void showMainUI() {
        meterUIInteractions.showMainUI();
    }

    public void startService() {
        meterUIInteractions.startService();
    }

    public void stopService() {
        meterUIInteractions.stopService();
    }

    public void sendMessage(int messageType, long delayMs) {
        meterUIInteractions.sendMessage(messageType, delayMs);
    }

    public void sendFcmTokenToServerIfNew(String fcmToken) {

        // The default "" differs from any non-empty token, so the first token seen is always sent.
        String report_token = params.getStringPref(context,
                "fcm_token_report", "");
        if (report_token.compareTo(fcmToken) != 0) {
            sendFcmTokenToServer(fcmToken);
        } else {
            FDL.d(TAG, ALREADY_SENT_FCM_TOKEN_TO_SERVER + fcmToken);
        }
    }

    /**
     * Sends the token without comparing it to the stored one. The post is TDCP_CMD_SETODM_PARAM
     * with name "fcm_token_report" and value "1", and the response visitor keeps the token.
     */
    public void sendFcmTokenToServer(String fcmToken) {
        FDL.d(TAG, SEND_FCM_TOKEN_TO_SERVER + fcmToken);
        // The post carries FirebaseData's token.
        FirebaseData.getInstance().setToken(fcmToken);
        TdcpSendPost tdcpSendPost = new TdcpSendPost();
        tdcpSendPost.start(context, packageName, m_MeterEngineHandler.getMeterEngineHandler(),
            TdcpCommand.TDCP_CMD_SETODM_PARAM,
            0,
            "fcm_token_report",
            "1",
            "",
            new FcmTdcpResponseVisitor(fcmToken));
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Runs on the registering thread's main looper and dispatches by action. Some actions are
     * handled directly, others are queued as Handler messages, and TDCP commands run on a new
     * thread.
     */
    private final class MeterSdkWrapperReceiver extends BroadcastReceiver {

        private final String TAG = "NMS" + ":MeterSdkWrapperReceiver";
        private final AndroidConstants androidConstants = AndroidConstants.getInstance();
        private final String NO_SUCH_ACTION = "No such Action";

        public MeterSdkWrapperReceiver() {
            FDL.d(TAG, TAG);
        }

        public void onReceive(Context context, Intent intent) {

            try {

                // One builder is shared by the log calls in onReceive, and several branches clear
                // it before reusing it.
                StringBuilder sb = new StringBuilder();
                sb.append("onReceive - intent: ");
                sb.append(intent);
                FDL.d(TAG, sb.toString());

                if (intent == null) {
                    return;
                }

                String intentName = intent.getAction();
                // getExtras() can return null. The branches read extras from the Bundle without
                // checking, and a missing Bundle then ends in the outer catch.
                Bundle bundle = intent.getExtras();

                if (context == null || intentName == null) {
                    FDL.d(TAG, "onReceive - intent: " + NO_SUCH_ACTION);
                    return;
                }
                // The branches compare with ==, so the action must be the interned instance of
                // its text, as an action delivered through the system is not.
                intentName = intentName.intern();

                if (intentName == "com.torvetia.intent.ENTERED_CREDENTIALS") {
                    String lastEnteredUserName =
                        bundle.getString("last_enetered_username");
                    String lastEnteredPassword =
                        bundle.getString("last_entered_password");

                    String access_token = bundle.getString("jwt_token");
                    long waitMillis = bundle.getLong("waiting", 0L);
                    //save login state if user login
                    params.putStringPref(context, "app_login_state", "logged_in");

                    sb.delete(0, sb.length());
                    FDL.d(TAG, sb.append("last_enetered_username")
                        .append(lastEnteredUserName).toString());
                    // A positive "waiting" extra delays the credential processing. Example: 5000
                    // posts the same message 5 seconds later, and 0 or a missing extra posts it at
                    // once.
                    if (waitMillis > 0L) {
                        FDL.d(TAG, SCHEDULE_PLV_FOR_LATER + waitMillis);
                        m_AppHandler.sendMessageDelayed(Message.obtain(m_AppHandler,
                                MeterAppMessageType.ENTERED_CREDENTIALS.getValue(),
                            new String[]{
                                lastEnteredUserName,
                                lastEnteredPassword,
                                access_token
                            }),
                            waitMillis);
                    } else {
                        m_AppHandler.sendMessage(Message.obtain(m_AppHandler,
                            MeterAppMessageType.ENTERED_CREDENTIALS.getValue(),
                            new String[]{
                                lastEnteredUserName,
                                lastEnteredPassword,
                                access_token
                            }));
                    }
                } else if (intentName == "com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE") {
                    String lastEnteredUserName =
                        bundle.getString("last_enetered_username");
                    String lastEnteredPassword =
                        bundle.getString("last_entered_password");
                    String mobileId = bundle.getString("mobileid");
                    String panelistId = bundle.getString("panelistid");

                    params.putStringPref(context, "app_login_state", "logged_in");
                    m_AppHandler.sendMessage(Message.obtain(m_AppHandler,
                            MeterAppMessageType.ENTERED_CREDENTIALS_MOBILE.getValue(),
                        new String[]{
                            lastEnteredUserName,
                            lastEnteredPassword,
                            mobileId,
                            panelistId
                        }));
                } else if (intentName == "com.torvetia.intent.TYPE") {
                    // The "type" extra becomes msg.what for m_AppHandler. Only EULA_REFUSE also
                    // carries an object, the "selected.eula" parcel.
                    int type = bundle.getInt("type");
                    if (type == MeterAppMessageType.EULA_REFUSE.getValue()) {
                        Eula eula = bundle.getParcelable("selected.eula");
                        m_AppHandler.sendMessage(Message.obtain(m_AppHandler, type, eula));
                    } else {
                        m_AppHandler.sendMessage(Message.obtain(m_AppHandler, type));
                    }
                } else if (intentName == "com.torvetia.intent.FILE_OPS") {
                    int type = bundle.getInt("type");
                    // The "type" extra is turned into a FILE_OPS message without any object.
                    m_FileOpsHandler.sendMessage(Message.obtain(m_FileOpsHandler, type));
                } else if (intentName == "com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING") {
                    boolean forceStatusUpdate = bundle.getBoolean("force_status_update");
                    MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                    meterUIInteractions.checkAppSettingsAndShowMainUI(meterSdkState, forceStatusUpdate);
                } else if (intentName == "com.torvetia.intent.VPN_CONNECTION_STATE") {
                    // Posts the compliance parameter first, then picks the notification. Connected
                    // cancels it, an unaccepted EULA shows the EULA notice, and a disconnect that
                    // needs user action on a device that is not excluded depends on the
                    // "feature_flag_vpn" flag. Example: disconnected, EULA accepted, action
                    // needed, flag off cancels the notification.
                    boolean vpnStatus = bundle.getBoolean("status");
                    Vpn.Status status = MeterSdk.getVpnStatus();
                    FDL.d(TAG, "com.torvetia.intent.VPN_CONNECTION_STATE" + status);
                    /*
                     * OK for Compliance call Post
                     */
                    complianceAPIService.postCompliance(context,
                        Arrays.asList(new ParamItem("vpnPermission",
                            vpnStatus ? "connect" : "disconnect")),
                        false);
                    if (vpnStatus) {
                        MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                        meterUIInteractions.cancelNotification(meterSdkState);
                    } else if (!eulaUtil.isEulaAcceptedOrSkipped(context)) {
                        meterUIInteractions.notifyEulaUpdate();
                    } else if(status.isUserActionNeeded() && status.isDeviceNotExcluded()) {
                        if(PermissionsUtility.getInstance()
                            .isFeatureFlagEnable(context, "feature_flag_vpn")) {
                            meterUIInteractions.notifyVpnDisconnected();
                        }else {
                            MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                            meterUIInteractions.cancelNotification(meterSdkState);
                        }
                    } else {
                        meterUIInteractions.notifyVpnDisconnected();
                    }
                } else if (intentName == "com.torvetia.intent.VPN_ACTIVE_CONNECT_ATTEMPT") {
                    String legacyVpn = "legacy_vpn";
                    // A missing "vpn_type" preference counts as the legacy type.
                    String vpnType = Utility.getStringPreference(context.getApplicationContext(),
                        "vpn_type", legacyVpn);
                    //check if legacy flavor
                    if(vpnType.equals(legacyVpn)) {
                        // The legacy type sends message type 333334 to the UI helper with a 3000
                        // ms delay. Any other type shows the disconnected notice.
                        meterUIInteractions.sendMessage(333334, 3000);
                    } else {
                        meterUIInteractions.notifyVpnDisconnected();
                    }
                } else if (intentName == "nielsen.metersdk.intent.ACTION_SHOW_MAIN") {
                    MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                    // In companion mode the main screen is not shown. The preference defaults to
                    // false.
                    boolean isCompanionMode = params.getBoolPref(context,
                        "companion_mode", false);
                    if (! isCompanionMode) {
                        meterUIInteractions.showMainUI();
                    }
                } else if (intentName == "com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE") {
                    MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                    meterUIInteractions.updateUIState(meterSdkState);
                } else if (intentName == "com.torvetia.intent.ACTION_WRAPPER_CANCEL_NOTIFICATION") {
                    MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                    meterUIInteractions.cancelNotification(meterSdkState);
                } else if (intentName == "com.torvetia.intent.EULA_STATUS_UPDATE") {
                    String eulaStatusReport = bundle.getString("eula_status_report");
                    eulaUtil.reportEulaStatus(context, packageName, m_AppHandler, eulaStatusReport);
                    if ("not_shown".equals(eulaStatusReport)) {
                        meterUIInteractions.showEulaUI();
                    }
                } else if (intentName == "com.torvetia.intent.EMULATE_EULA_UPDATE") {
                    FDL.d(TAG, EMULATE_EULA_UPDATE_RECEIVED);
                    boolean emulateDeutschEula = intent.getBooleanExtra("EMULATE_DE_EULA",
                        false);
                    sb.delete(0, sb.length());
                    FDL.d(TAG, sb.append(EMULATE_DEUTSCH_EULA)
                        .append(emulateDeutschEula).toString());
                    Message message = Message.obtain(m_MeterEngineHandler.getMeterEngineHandler(),
                        MeterSdkMessageType.EMULATE_EULA_UPDATE.getValue());
                    // arg1 carries the EMULATE_DE_EULA extra as 1 or 0.
                    message.arg1 = emulateDeutschEula ? 1 : 0;
                    m_MeterEngineHandler.getMeterEngineHandler().sendMessage(message);
                } else if (intentName == "com.torvetia.intent.EULA_UPDATE_RECEIVED") {
                    MeterSdkState meterSdkState = m_MeterEngineHandler.getMeterSdkState();
                    meterUIInteractions.eulaUpdateReceived(context, meterSdkState);
                } else if (intentName == "nielsen.metersdk.intent.DATA_ROAMING_ENABLED") {
                    // The roaming and home-network branches check for a missing engine handler and
                    // only warn when it is absent.
                    if (m_MeterEngineHandler != null) {
                        m_MeterEngineHandler.getMeterEngineHandler().sendMessage(
                            Message.obtain(m_MeterEngineHandler.getMeterEngineHandler(),
                                MeterSdkMessageType.DATA_ROAMING_ENABLED.getValue()));
                    } else {
                        FDL.w(TAG, "null");
                    }
                } else if (intentName == "nielsen.metersdk.intent.DATA_ROAMING_DISABLED") {
                    if (m_MeterEngineHandler != null) {
                        m_MeterEngineHandler.getMeterEngineHandler().sendMessage(
                            Message.obtain(m_MeterEngineHandler.getMeterEngineHandler(),
                                MeterSdkMessageType.DATA_ROAMING_DISABLED.getValue()));
                    } else {
                        FDL.w(TAG, "null");
                    }
                } else if (intentName == "nielsen.metersdk.intent.NETWORK_HOME") {
                    if (m_MeterEngineHandler != null) {
                        Message message =
                            Message.obtain(m_MeterEngineHandler.getMeterEngineHandler(),
                                MeterSdkMessageType.NETWORK_HOME.getValue());
                        // arg1 carries the "test_ui" extra as 1 or 0, and the extra defaults to
                        // false.
                        message.arg1 = intent.getBooleanExtra("test_ui", false) ?
                            1 : 0;
                        m_MeterEngineHandler.getMeterEngineHandler().sendMessage(message);
                    } else {
                        FDL.w(TAG, "null");
                    }
                } else if (intentName == "com.torvetia.intent.SET_FSM_STATE") {
                    try {
                        // getInt returns 0 when "meter_state" is missing. The inner catch keeps a
                        // failure here from reaching the outer one.
                        Integer stateValue = bundle.getInt("meter_state");
                        if (m_MeterEngineHandler != null) {
                            m_MeterEngineHandler.onReceivedStateEvent(stateValue);
                        } else {
                            FDL.w(TAG, "null");
                        }
                    } catch(Exception e) {
                        FDL.e(TAG, "Exception", e);
                    }
                } else if (intentName == "com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS") {
                    Message message = Message.obtain(m_MeterEngineHandler.getMeterEngineHandler(),
                        MeterSdkMessageType.FORCE_CHECK_CQ.getValue());
                    m_MeterEngineHandler.getMeterEngineHandler().sendMessage(message);
                } else if (intentName == "com.torvetia.intent.WEB_VIEW") {
                    String url = bundle.getString("url");
                    FDL.d(TAG, sb.append("com.torvetia.intent.WEB_VIEW")
                        .append(":").append(" ").append(url).toString());
                    meterUIInteractions.handleActionView(context, Uri.parse(url));
                } else if (intentName == "com.torvetia.intent.TDCP_COMMAND") {
                    String command = bundle.getString("command");
                    String data =  bundle.getString("data");
                    sb.delete(0, sb.length());
                    FDL.d(TAG, sb.append("command")
                        .append(":").append(" ")
                        .append(command)
                        .append("data")
                        .append(" ")
                        .append(data).toString());


                    // Runs off the main thread. Command plus data parses the data and executes
                    // each resulting command in order, command alone becomes one TdcsCommand with
                    // id "0", data alone is parsed as SMS text, and when both are missing nothing
                    // happens.
                    Runnable commandRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (command != null) {

                                    if (data != null) {
                                        // Empty values before a comma are replaced by an empty
                                        // single-quoted string so that the text parses. Example:
                                        // {"a":,"b":"1"} becomes {"a":'',"b":"1"}, which the
                                        // lenient org.json parser accepts.
                                        JSONObject json = new JSONObject(data.replace(":,", ":'',"));
                                        TdcpGetCmdResponseProcessorAWSVisitor visitor =
                                            new TdcpGetCmdResponseProcessorAWSVisitor(
                                                context);
                                        // The visitor fills cmdList from the parsed JSON. That
                                        // list is then executed entry by entry on this thread.
                                        visitor.visitCommand(command, "0", json, sb);
                                        List<TdcsCommand> commandList = visitor.cmdList;
                                        final int size = commandList.size();
                                        for (int i = 0; i < size; i++) {
                                            m_MeterEngineHandler.executeCommand(commandList.get(i));
                                        }
                                    } else {
                                        TdcsCommand tdcsCommand =
                                            new TdcsCommand(1);
                                        tdcsCommand.setCommand(command);
                                        tdcsCommand.setCommandId("0");
                                        m_MeterEngineHandler.executeCommand(tdcsCommand);
                                    }

                                } else if (data != null) {
                                    TdcpFormatFactory.getInstance().getTdcpSms()
                                        .parseSMS(context, data);
                                }
                            } catch (Exception e) {
                                FDL.e(TAG, "Exception", e);
                            }
                        }
                    };

                    // A new thread is started for each TDCP_COMMAND broadcast, so onReceive
                    // returns without waiting for the commands.
                    NielsenThreadFactory.getInstance().getInstance( commandRunnable, TAG).start();

                } else if (intentName == "heartbeat") {
                    // The heartbeat goes to the engine as a TDCP_COMMAND message, with arg1 set to
                    // the heartbeat command value, arg2 set to 2 and the "reason" extra as obj.
                    Message message =
                        Message.obtain(m_MeterEngineHandler.getMeterEngineHandler(),
                            MeterSdkMessageType.TDCP_COMMAND.getValue(),
                            TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(),
                            2,
                            bundle.getString("reason"));
                    m_MeterEngineHandler.getMeterEngineHandler().sendMessage(message);
                } else if (intentName == "com.torvetia.intent.ACTION_UPDATE_STATUS") {
                    // The returned status is not used here. The call is made for what getStatus
                    // does in the UI helper.
                    getStatus("com.torvetia.intent.ACTION_UPDATE_STATUS");
                } else if (intentName == "com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER") {
                    meterUIInteractions.resetInactivityChecker();
                } else if (intentName == "com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE") {
                    // Switches on the helper that connects the VPN once a network becomes
                    // available.
                    quietlyConnectVpnWhenNetworkAvailable.enable(context);
                } else if (intentName == "com.torvetia.intent.PRIVATE_DNS_DETECTED") {
                    // private DNS detection needs no action here
                } else if (intentName == "com.torvetia.intent.ACTION_DISABLE_VPN_INTENT") {
                    // The preference is written first. The VPN is then switched off only when the
                    // SDK returns a Vpn instance.
                    params.putBoolPref(context, "disable_vpn", "true");
                    Vpn vpn = MeterSdk.getVpn();
                    if (vpn != null) {
                        vpn.setEnabled(null, false);
                    }
                }
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
    }
}
