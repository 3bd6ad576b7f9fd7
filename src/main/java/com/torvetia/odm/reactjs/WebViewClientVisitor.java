/*
 * Bridges a web app shown in a WebView with native code. Native state becomes JSON messages that
 * are queued as JavaScript calls, and the page reaches native code through two registered
 * JavaScript interfaces. onCreate must run first, because it stores the WebView and the Context
 * that the builders and callWebJSInterface later read. Each builder appends one
 * JavascriptEvaluator and one JavascriptVisitor to two parallel lists. processJavascript, called
 * from onPageFinished and after addPermissionStatus, runs each pair whose visitor allows it and
 * then drops that pair. callWebJSInterface reads pending flags and values on the shared
 * MAFCommandProcessor singleton, handles at most one of them per call, and broadcasts an
 * UPDATE_WEB intent.
 */
package com.torvetia.odm.reactjs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.auth0.jwt.interfaces.Payload;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.WebViewClientUtil;
import com.torvetia.odm.nit.ble.models.CommandRequestModel;
import com.torvetia.odm.nit.ble.models.DeviceWifiListModel;
import com.torvetia.odm.utilities.JWTUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nielsen.metersdk.FirebaseEventsUtil;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.FirebaseData;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewClientVisitor {

    /**
     * Suffix appended to every instance's tag. The builder methods log with this constant alone
     * rather than with the instance tag.
     */
    private static final String _TAG = ":WebViewClientVisitor";

    protected final AndroidConstants androidConstants;
    protected final WebViewClientUtil webViewClientUtil;
    protected final MeterSdkParams meterSdkParams;
    protected final MeterSdkNames meterSdkNames;
    private final BooleanUtil booleanUtil;
    private final MAFJavascriptStrings mafJavascriptStrings;
    /**
     * Shared singleton whose public fields hold pending requests and results. The builders below
     * read them, and callWebJSInterface clears them so each is reported once.
     */
    private final MAFCommandProcessor mafCommandProcessor;

    /**
     * Token argument passed to SignIn.onClick from onPageFinished when a panelist app URL finishes
     * loading.
     */
    private final String NO_OICD_TOKEN = "noOICDToken";

    /**
     * Email argument passed to SignIn.onClick together with NO_OICD_TOKEN from onPageFinished.
     */
    private final String NO_EMAIL = "noemail@home.com";

    /**
     * Created eagerly when the class loads, so its tag is
     * "NULL:WebViewClientVisitor:WebViewClientVisitor". The constructor is public, so any other
     * instance has its own queues, WebView and Context.
     */
    private static final WebViewClientVisitor instance = new WebViewClientVisitor("NULL:WebViewClientVisitor");

    public static WebViewClientVisitor getInstance() {
        return instance;
    }

    /**
     * Set by onCreate. addPermissionStatus checks it for null before posting work. The bridges use
     * it unchecked, but they are only registered inside onCreate after it is assigned.
     */
    private WebView webView;

    /**
     * List of {@link JavascriptVisitor}.
     */
    public final List<JavascriptVisitor> javascriptVisitorList;

    /**
     * List of {@link JavascriptEvaluator}.
     */
    public final List<JavascriptEvaluator> javascriptList;

    public final List<ValueCallback<String>> callbacksJavascriptList;

    private final String tag;
    
    private boolean isOnLoggedInPage = false;

    /**
     * Set only by onPageFinished, when market "NO" reaches the logout page. Nothing in this class
     * clears it, so later login-page loads skip invalidation for the rest of this instance's life.
     */
    private boolean isOnLoggedOutPage = false;

    /**
     * Log prefix for setToken. Every place that logs with it writes "<redacted>" or the decoded
     * payload, never the raw token.
     */
    protected final String SET_TOKEN = "JavascriptInterface - setToken: ";

    private final String SAVING_FOREGROUND_TIME = "Saving last foreground time: ";

    /**
     * Each singleton is fetched once here. The three lists start empty and change only through the
     * builders and processJavascript. Tag example: "Main" becomes "Main:WebViewClientVisitor".
     */
    public WebViewClientVisitor(final String tag) {
        this.androidConstants = AndroidConstants.getInstance();
        this.webViewClientUtil = WebViewClientUtil.getInstance();
        this.meterSdkParams = MeterSdkParams.getInstance();
        this.meterSdkNames = MeterSdkNames.getInstance();
        this.booleanUtil = BooleanUtil.getInstance();
        this.mafJavascriptStrings = MAFJavascriptStrings.getInstance();
        this.mafCommandProcessor = MAFCommandProcessor.getInstance();
        this.javascriptVisitorList = new ArrayList<>();
        this.javascriptList = new ArrayList<>();
        this.callbacksJavascriptList = new ArrayList<>();
        this.tag = tag + _TAG;
    }

    /**
     * Runs for each navigation the WebView asks about. It returns true only after reloading a
     * matching HTTPS URL with extra headers. Every other URL returns false, so the WebView loads
     * it normally. The panelist checks run before the host test, so they apply whether or not the
     * load is overridden.
     */
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        FDL.d(tag, "shouldOverrideUrlLoading - url: " + url);
        final Context context = view.getContext();
        // With no stored market the empty default is still passed to isITAM.
        final String marketName = MeterSdkPreferences.getString(context, "user_selected_market", "");
        if(!LocaleUtils.getInstance().isITAM(marketName)) {
            if (url.equals(MAFUtil.getInstance().ITAM_LOGIN)) {
                // On the login URL the panelist is invalidated only when validatePanelist reports
                // false. The logout URL invalidates without that check.
                if (!PLVUtil.getInstance().validatePanelist(context, tag)) {
                    PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                }
            }
            if (url.equals(MAFUtil.getInstance().ITAM_LOGOUT)) {
                PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
            }
        }

        // HTTPS URLs on the panel and login hosts are reloaded with the login helper's request
        // headers. Returning true stops the WebView from also loading them without those headers.
        // The host itself is matched, so no other domain gets the headers.
        final String host = Uri.parse(url).getHost();
        if (url.startsWith("https://") && host != null && ((host.startsWith("panel.") && host.endsWith(".apps.example"))
                || host.equals("login.apps.vendor.example"))) {
            view.loadUrl(url, LoginHelperFactory.getInstance().getLoginHelper().getRequestHeaders());
            return true;
        }
        return false;
    }

    /**
     * Must run before the page needs the bridges and before any builder or callWebJSInterface,
     * since it sets webView and mContext. The two names become window.Token and
     * window.JSMessageHandler in page scripts. A failure during registration is only logged, which
     * leaves the page without the bridges.
     */
    public void onCreate(final WebView webView) {
        this.webView = webView;

        try {
            FDL.d(tag, "onCreate" + " - chromium:addJavascriptInterface: " + "Token");
            mContext = webView.getContext();
            JavascriptMeterSdkTokenBridge tokenBridge = new JavascriptMeterSdkTokenBridge();
            webView.addJavascriptInterface(tokenBridge, "Token");

            //Bridge object to communicate between JS and nativeAndroid
            JavascriptMeterSdkMessageBridge msgHandlerBridge = new JavascriptMeterSdkMessageBridge();
            webView.addJavascriptInterface(msgHandlerBridge, "JSMessageHandler");
        } catch (Exception ex) {
            FDL.e(tag, "Exception", ex);
        }
    }


    //Message Handler
    private class JavascriptMeterSdkMessageBridge {

        private final String TAG;

        JavascriptMeterSdkMessageBridge() {
            TAG = "NMS:" + "JSMessageHandler";
        }

        /**
         * Entry point for JSON commands sent by the page. Each command is parsed and handed to
         * MAFCommandProcessor.processCommand, which may later set the flags that
         * callWebJSInterface reports back.
         */
        @JavascriptInterface
        public void postMessage(final String json) {
            try {
                // A message carrying the Wi-Fi credentials command is logged only as its command
                // name, so the credentials never reach the log.
                FDL.d( TAG, json.contains(MAFCommandProcessor.SHARE_WIFI_CREDENTIALS) ? "{cmd=" + MAFCommandProcessor.SHARE_WIFI_CREDENTIALS + "}" : json);
                final Context context = webView.getContext();
                // Parsing and dispatch happen only when validatePanelist returns false. Otherwise
                // the message is logged and ignored.
                if (!PLVUtil.getInstance().validatePanelist(context, tag)) {
                    String json_workingObject = json;
                    // A payload sent as a JSON string literal arrives wrapped in double quotes.
                    // Dropping the first and last character turns "\"{...}\"" into {...}. A lone
                    // '"' makes substring(1, 0) throw, and the catch below logs that.
                    if( json_workingObject.length() > 0 && json_workingObject.charAt( 0 ) == '"' )
                        json_workingObject = json_workingObject.substring( 1, json.length() - 1 );

                    // Malformed JSON throws JSONException here. The catch logs it, and no command
                    // is processed.
                    final JSONObject jsonObjectToJS = new JSONObject(json_workingObject);
                    mafCommandProcessor.processCommand(context,jsonObjectToJS);

                }
            } catch (Exception ex) {
                FDL.e(TAG, "Exception", ex);
            }
        }
    }

    private class JavascriptMeterSdkTokenBridge {
        @JavascriptInterface
        public void setToken(final String token) {
            // The token itself is a credential and is never written to the log
            FDL.d(tag, SET_TOKEN + (token != null ? "<redacted>" : null));
            // A null token and the literal text "null" are both ignored, so nothing is validated
            // or signed in.
            if(token != null && token.compareTo("null") != 0) {
                final Context context = webView.getContext();
                // The token is used only when validatePanelist returns true, which is the opposite
                // condition from postMessage.
                if (PLVUtil.getInstance().validatePanelist(context, tag)) {
                    FDL.d(tag, SET_TOKEN + "<redacted>");
                    // A null payload ends processing without signing in.
                    final Payload payload = JWTUtil.getInstance().decodeAndVerify(tag, context, token);
                    if (payload != null) {
                        FDL.d(tag, SET_TOKEN + payload);
                        // Signs in using the token's subject claim as the identity, together with
                        // the raw token.
                        SignIn.getInstance().onClick(context, payload.getSubject(), null, token);
                    }
                }
            }
        }
    }

    // Escapes a message so that it stays inside a single-quoted JavaScript string literal
    private static String escapeForJavascriptString(final String message) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would itself be doubled, giving \\' and closing the literal
        // early. Example: a'b\c becomes a\'b\\c, which the page reads back as the original text.
        return message.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Gathers device facts and queues three messages in order: device characteristics, app config,
     * then network info. It then broadcasts UPDATE_WEB so the UI can run the queue. An exception
     * skips the broadcast, but messages queued before the failure stay in the lists.
     */
    public void processAppConfig(final Context context) {
        try {
            final DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().retrieveDeviceInfo(context, "com.torvetia.companionapp", true);

            // The builder first produces the "src" value. It is then passed to addDeviceInfo and
            // addAppConfig, which each clear it before reuse. Example: OS version 13 gives
            // "Android-OS-13".
            StringBuilder stringBuilder = new StringBuilder();
            final JSONObject deviceInfoJsonObject = new JSONObject();
            deviceInfoJsonObject.put("src", stringBuilder.append("Android-OS-").append(deviceInfo.getOsVersion()).toString());
            deviceInfoJsonObject.put("hardware_id", deviceInfo.getHardwareId());
            deviceInfoJsonObject.put("app_version", deviceInfo.getMeterVersion());

            String fcmId = FirebaseData.getInstance().getToken();

            // With org.json, putting a null value removes the key, so a missing FCM token leaves
            // "fcm_id" out of the object.
            deviceInfoJsonObject.put("fcm_id", fcmId);
            deviceInfoJsonObject.put("device_id", meterSdkParams.getStringPref(context, "device_id"));
            deviceInfoJsonObject.put("api_level", deviceInfo.getApiLevel());
            deviceInfoJsonObject.put("os_name", deviceInfo.getOs());
            deviceInfoJsonObject.put("brand_name", deviceInfo.getBrand());
            deviceInfoJsonObject.put("model", deviceInfo.getModel());
            deviceInfoJsonObject.put("manufacturer", deviceInfo.getManufacturer());
            deviceInfoJsonObject.put("device_name", deviceInfo.getDeviceName());
            deviceInfoJsonObject.put("timezone", deviceInfo.getTimezone());
            deviceInfoJsonObject.put("sim_supported_count", deviceInfo.getNoOfSim());
            deviceInfoJsonObject.put("product", deviceInfo.getProduct());

            String[] supportedAbis = deviceInfo.getSupportedAbis();
            // When the ABI array is null, "supported_abis" is left out rather than sent as an
            // empty array.
            if (supportedAbis != null) {
                JSONArray supportedArr = new JSONArray();
                for (String s : supportedAbis) {
                    supportedArr.put(s);
                }
                deviceInfoJsonObject.put("supported_abis", supportedArr);
            }

            deviceInfoJsonObject.put("msid", deviceInfo.getSubscriberId());
            deviceInfoJsonObject.put("locale", LocaleUtils.getInstance().getCurrentLocale(context).toString());

            // Both messages carry the same device object as "data" and differ only in "cmd".
            addDeviceInfo(deviceInfoJsonObject, stringBuilder);
            addAppConfig(deviceInfoJsonObject,stringBuilder);
            addSetNetworkInfo();

            Intent intent = new Intent();
            intent.setAction("com.torvetia.intent.UPDATE_WEB");
            context.sendBroadcast(intent);

        } catch (Exception ex) {
            FDL.e(tag, "Exception", ex);
        }
    }

    /**
     * Wraps the device object as {"cmd":"setDeviceCharacteristics","data":{...}}, escapes it and
     * queues a postMessage call. DeviceInfoJavascriptVisitor decides when that call may run.
     */
    private void addDeviceInfo(final JSONObject deviceInfoJsonObject, final StringBuilder stringBuilder) throws JSONException {
        FDL.d(_TAG, "addDeviceInfo");
        final JSONObject jsNativeMessage = new JSONObject();
        jsNativeMessage.put("cmd", "setDeviceCharacteristics");
        jsNativeMessage.put("data", deviceInfoJsonObject);
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append("window.NativeMessageHandler.postMessage('").append(escapeForJavascriptString(jsNativeMessage.toString())).append("')");
        javascriptList.add(new SimpleJavascriptEvaluator(stringBuilder.toString()));
        javascriptVisitorList.add(DeviceInfoJavascriptVisitor.getInstance());
    }

    /**
     * Same message shape with cmd "getAppConfig", gated by AppConfigJavascriptVisitor.
     */
    private void addAppConfig(final JSONObject deviceInfoJsonObject, final StringBuilder stringBuilder) throws JSONException {
        FDL.d(_TAG, "addAppConfig");
        final JSONObject jsNativeMessage = new JSONObject();
        jsNativeMessage.put("cmd", "getAppConfig");
        jsNativeMessage.put("data", deviceInfoJsonObject);
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append("window.NativeMessageHandler.postMessage('").append(escapeForJavascriptString(jsNativeMessage.toString())).append("')");
        javascriptList.add(new SimpleJavascriptEvaluator(stringBuilder.toString()));
        javascriptVisitorList.add(AppConfigJavascriptVisitor.getInstance());
    }

    /**
     * Queues {"cmd":"bridgeInitialized","data":{"app_version":"3.0.0"}} behind
     * DefaultJavaScriptVisitor. callWebJSInterface calls it once each time bridgeInitialized is
     * set.
     */
    public void addBridgeInitStatus() throws JSONException {
        FDL.d(_TAG, "addBridgeInitStatus");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "bridgeInitialized");
        jsNativeMessageData.put("app_version", "3.0.0");

        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));
        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());

        FDL.d(_TAG, jsNativeMessage.toString());

    }


    /**
     * Builds deviceLevel and appLevel entries for bluetooth, location, preciseLocation,
     * ignoreBatteryOptimization and pushNotification. An appLevel is "undetermined" while its
     * onboarding preference is false. It reads mContext, so onCreate must have run. Unlike the
     * other builders, it also schedules processJavascript itself, so the message can go out
     * without waiting for a page load.
     */
    public void addPermissionStatus() throws JSONException {
        FDL.d(_TAG, "addPermissionStatus");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();
        final JSONObject jsNativeMessageDataStatus = new JSONObject();

        jsNativeMessage.put("cmd", "setPermissionStatus");

        final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        final DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().retrieveDeviceInfo(mContext, "com.torvetia.companionapp", true);
        jsNativeMessageData.put("os", "android");
        jsNativeMessageData.put("osVersion", "Android-OS-" + deviceInfo.getOsVersion());
        final JSONObject jsNativeMessageDataStatusBT = new JSONObject();
        jsNativeMessageDataStatusBT.put("deviceLevel", permissionsUtility.getBluetoothServiceString(mContext));

        /*App Level Bluetooth status*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //AOS 12 and higher
            if (meterSdkParams.getBoolPref(mContext, "onBoardingBluetooth",false)) {
                if(!permissionsUtility.isBluetoothEnabled(mContext)) {
                    if(meterSdkParams.getBoolPref(mContext,"onBoardingServiceBluetooth",false)) {
                        jsNativeMessageDataStatusBT.put("appLevel",permissionsUtility.getBluetoothAppString(mContext));
                    } else {
                        jsNativeMessageDataStatusBT.put("appLevel","na");
                    }
                } else {
                    jsNativeMessageDataStatusBT.put("appLevel",permissionsUtility.getBluetoothAppString(mContext));
                }
            } else {
                jsNativeMessageDataStatusBT.put("appLevel","undetermined");
            }
        } else {
            // Below API 31, a disabled Bluetooth gives "na" or "undetermined" depending on the two
            // onboarding preferences. An enabled Bluetooth also writes onBoardingBluetooth=true as
            // a side effect before re-reading the state.
            if (!permissionsUtility.isBluetoothEnabled(mContext)) {
                if(meterSdkParams.getBoolPref(mContext,"onBoardingBluetooth",false)) {
                    jsNativeMessageDataStatusBT.put("appLevel",permissionsUtility.isBluetoothEnabled(mContext)?"allowed":"na");
                } else {
                    if(meterSdkParams.getBoolPref(mContext,"onBoardingServiceBluetooth",false)) {
                        jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                    } else {
                        jsNativeMessageDataStatusBT.put("appLevel","undetermined");
                    }
                }
            } else {
                meterSdkParams.putBoolPref(mContext,"onBoardingBluetooth",true);
                jsNativeMessageDataStatusBT.put("appLevel",permissionsUtility.isBluetoothEnabled(mContext)?"allowed":"denied");
            }
        }
        /*App Level Bluetooth status end*/

        jsNativeMessageDataStatus.put("bluetooth",jsNativeMessageDataStatusBT);

        final JSONObject jsNativeMessageDataStatusLocation = new JSONObject();
        jsNativeMessageDataStatusLocation.put("deviceLevel", permissionsUtility.getLocationServiceString(mContext));

        // Location appLevel comes from the permission string only after the location onboarding
        // preference is set.
        if(meterSdkParams.getBoolPref(mContext,"onBoardingLocation",false)) {
            jsNativeMessageDataStatusLocation.put("appLevel", permissionsUtility.getLocationPermissionString(mContext));
        } else {
            jsNativeMessageDataStatusLocation.put("appLevel","undetermined");
        }

        jsNativeMessageDataStatus.put("location",jsNativeMessageDataStatusLocation);

        final JSONObject jsNativeMessageDataStatusPreciseLocation = new JSONObject();
        // Precise location is always reported as "na" at both levels.
        jsNativeMessageDataStatusPreciseLocation.put("deviceLevel", "na");

        jsNativeMessageDataStatusPreciseLocation.put("appLevel", "na");

        jsNativeMessageDataStatus.put("preciseLocation",jsNativeMessageDataStatusPreciseLocation);

        final JSONObject jsNativeMessageDataStatusBatteryOpt = new JSONObject();
        jsNativeMessageDataStatusBatteryOpt.put("deviceLevel", "na");

        // Battery optimization appLevel becomes "allowed" or "denied" only after its onboarding
        // preference is set.
        if(meterSdkParams.getBoolPref(mContext,"onBoardingIgnoreBatteryOpt",false)) {
            jsNativeMessageDataStatusBatteryOpt.put("appLevel",permissionsUtility.ignoreBatteryOpt(mContext)? "allowed" : "denied");
        } else {
            jsNativeMessageDataStatusBatteryOpt.put("appLevel","undetermined");
        }

        jsNativeMessageDataStatus.put("ignoreBatteryOptimization",jsNativeMessageDataStatusBatteryOpt);

        final JSONObject jsNativeMessageDataStatusPostNotification = new JSONObject();
        jsNativeMessageDataStatusPostNotification.put("deviceLevel", "na");

        // Push notification status is keyed on the "notifications_post_permission" preference
        // rather than an onBoarding one.
        if(meterSdkParams.getBoolPref(mContext,"notifications_post_permission",false)) {
            jsNativeMessageDataStatusPostNotification.put("appLevel",permissionsUtility.postNotification(mContext)? "allowed" : "denied");
        } else {
            jsNativeMessageDataStatusPostNotification.put("appLevel","undetermined");
        }

        jsNativeMessageDataStatus.put("pushNotification",jsNativeMessageDataStatusPostNotification);

        jsNativeMessageData.put("status",jsNativeMessageDataStatus);

        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));
        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());
        // post runs the queue on the WebView's UI thread, where evaluateJavascript has to be
        // called. Without a WebView the message stays queued for the next page finish.
        if (webView != null) {
            webView.post(() -> {
                processJavascript(webView, "chromium:onPageFinished: ");
            });
        }
        FDL.d(_TAG, jsNativeMessage.toString());

    }

    /**
     * Reports only the permission named in requestUserForPermission. bluetooth, location,
     * preciseLocation and pushNotification each fill one shared status object placed under
     * data.status. Any other name sends the message without a status. The Bluetooth branch follows
     * the same rules as addPermissionStatus. The message is gated by
     * JSBridgeStatusJavascriptVisitor.
     */
    private void setUserActionForPermissionStatus() throws JSONException {
        FDL.d(_TAG, "setUserActionForPermissionStatus");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "setUserActionForPermission");

        final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        final DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().retrieveDeviceInfo(mContext, "com.torvetia.companionapp", true);
        jsNativeMessageData.put("os", "android");
        jsNativeMessageData.put("osVersion", "Android-OS-" + deviceInfo.getOsVersion());
        jsNativeMessageData.put("permissionName",mafCommandProcessor.requestUserForPermission);

        final JSONObject jsNativeMessageDataStatusBT = new JSONObject();
        // Relies on requestUserForPermission being non-null. callWebJSInterface calls isEmpty on
        // it before reaching this method.
        if(mafCommandProcessor.requestUserForPermission.equals("bluetooth")) {
            jsNativeMessageDataStatusBT.put("deviceLevel", permissionsUtility.getBluetoothServiceString(mContext));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                //AOS 12 and higher

                if (meterSdkParams.getBoolPref(mContext,"onBoardingBluetooth",false)) {
                    if (!permissionsUtility.isBluetoothEnabled(mContext)) {

                        if (meterSdkParams.getBoolPref(mContext, "onBoardingServiceBluetooth", false)) {

                            jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.getBluetoothAppString(mContext));
                        } else {

                            jsNativeMessageDataStatusBT.put("appLevel", "na");
                        }
                    } else {

                        jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.getBluetoothAppString(mContext));

                    }
                } else {

                    jsNativeMessageDataStatusBT.put("appLevel", "undetermined");
                }
            } else {
                if (!permissionsUtility.isBluetoothEnabled(mContext)) {
                    if (meterSdkParams.getBoolPref(mContext, "onBoardingBluetooth", false)) {

                        jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                    } else {
                        if (meterSdkParams.getBoolPref(mContext, "onBoardingServiceBluetooth", false)) {

                            jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                        } else {

                            jsNativeMessageDataStatusBT.put("appLevel", "undetermined");
                        }
                    }
                } else {
                    meterSdkParams.putBoolPref(mContext, "onBoardingBluetooth", true);

                    jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "denied");
                }
            }
            jsNativeMessageData.put("status", jsNativeMessageDataStatusBT);
        }

        if(mafCommandProcessor.requestUserForPermission.equals("location")) {
            jsNativeMessageDataStatusBT.put("deviceLevel", permissionsUtility.getLocationServiceString(mContext));
            if (meterSdkParams.getBoolPref(mContext,"onBoardingLocation",false)) {
                jsNativeMessageDataStatusBT.put("appLevel", permissionsUtility.getLocationPermissionString(mContext));
            } else {
                jsNativeMessageDataStatusBT.put("appLevel", "undetermined");
            }
            jsNativeMessageData.put("status", jsNativeMessageDataStatusBT);
        }

        if(mafCommandProcessor.requestUserForPermission.equals("preciseLocation")) {
            jsNativeMessageDataStatusBT.put("deviceLevel", "na");
            jsNativeMessageDataStatusBT.put("appLevel", "na");
            jsNativeMessageData.put("status", jsNativeMessageDataStatusBT);
        }

        if(mafCommandProcessor.requestUserForPermission.equals("pushNotification")) {
            // Here pushNotification is always "na" at both levels, whereas addPermissionStatus
            // reads the notification permission.
            jsNativeMessageDataStatusBT.put("deviceLevel", "na");
            jsNativeMessageDataStatusBT.put("appLevel", "na");
            jsNativeMessageData.put("status", jsNativeMessageDataStatusBT);
        }

        final JSONObject jsNativeMessageDataStatusBatteryOpt = new JSONObject();
        jsNativeMessageDataStatusBatteryOpt.put("deviceLevel", "na");

        if(meterSdkParams.getBoolPref(mContext,"onBoardingIgnoreBatteryOpt",false)) {

            jsNativeMessageDataStatusBatteryOpt.put("appLevel",permissionsUtility.ignoreBatteryOpt(mContext)? "allowed" : "denied");
        } else {

            jsNativeMessageDataStatusBatteryOpt.put("appLevel","undetermined");
        }

        jsNativeMessage.put("ignoreBatteryOptimization",jsNativeMessageDataStatusBatteryOpt);

        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));
        javascriptVisitorList.add(JSBridgeStatusJavascriptVisitor.getInstance());

       }

    /**
     * Sends the selected meter ID with its status. It also logs a gateway analytics event using
     * the stored household and gateway IDs, each "" when absent. callWebJSInterface clears both
     * processor values only after this returns.
     */
    private void setFindAMeterStatus() throws JSONException {
        FDL.d(_TAG, "setFindAMeterStatus");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "setFindAMeterStatus");

        jsNativeMessageData.put("selectedMeterID",mafCommandProcessor.selectedFindAMeter);

        jsNativeMessageData.put("status",mafCommandProcessor.selectedFindAMeterStatus);

        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();
        
        String householdId = meterSdkParams.getStringPref(mContext,"household_id","");
        String gatewayId = meterSdkParams.getStringPref(mContext,"gatewayId","");

        FirebaseEventsUtil.getInstance().logGatewayEvent(mContext, _TAG, "setFindAMeterStatus", householdId, gatewayId, mafCommandProcessor.selectedFindAMeter, mafCommandProcessor.selectedFindAMeterStatus);

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));

        javascriptVisitorList.add(JSBridgeStatusJavascriptVisitor.getInstance());
    }

    /**
     * Sends the processor's current find-a-meter state. callWebJSInterface clears it after a
     * successful build.
     */
    private void setFindMeterState() throws JSONException {
        FDL.d(_TAG, "setFindMeterState");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "setFindMeterState");

        jsNativeMessageData.put("state",mafCommandProcessor.selectedFindAMeterState);
       
        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));

        javascriptVisitorList.add(JSBridgeStatusJavascriptVisitor.getInstance());
    }

    /**
     * Sends the signal value held in selectedFindAMeterSingle. The caller then resets that value
     * to "".
     */
    private void setFindMeterSignal() throws JSONException {
        FDL.d(_TAG, "setFindMeterSignal");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "setFindMeterSignal");

        jsNativeMessageData.put("signal",mafCommandProcessor.selectedFindAMeterSingle);
       
        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));

        javascriptVisitorList.add(JSBridgeStatusJavascriptVisitor.getInstance());
    }

    /**
     * Logs "setBTConnectionStatus" while building, and queues the processor's btConnectionStatus
     * behind DefaultJavaScriptVisitor.
     */
    private void addBTConnectionStatus() throws JSONException {
        FDL.d(_TAG, "setBTConnectionStatus");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "setBTConnectionStatus");

        jsNativeMessageData.put("value",mafCommandProcessor.btConnectionStatus);
       
        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));

        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());
    }
    private final long GET_APP_CONFIG_DELAY = 5000L;

    /**
     * Serialized with Gson against the generic type CommandRequestModel<DeviceWifiListModel>. The
     * anonymous TypeToken subclass captures that type argument, which would otherwise be lost to
     * erasure. The scan list is read from the shared processor at call time.
     */
    private void addWifiScanResult() {
        FDL.d(_TAG, "setWiFiScanResults");
        final Type wifiListModelJsonAdapter = new TypeToken<CommandRequestModel<DeviceWifiListModel>>() {
        }.getType();
        final DeviceWifiListModel deviceWifiListModel = MAFCommandProcessor.getInstance().deviceWifiListModel;
        final CommandRequestModel<DeviceWifiListModel> deviceWifiListModelCommandRequestModel = new CommandRequestModel<>("setWiFiScanResults", deviceWifiListModel);

        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("window.NativeMessageHandler.postMessage('")
        .append(escapeForJavascriptString(gson.toJson(deviceWifiListModelCommandRequestModel, wifiListModelJsonAdapter)))
                .append("')");

        FDL.d(_TAG, stringBuilder.toString());

        javascriptList.add(new SimpleJavascriptEvaluator(stringBuilder.toString()));
        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());
    }

    /**
     * Queues the current BLE state behind DefaultJavaScriptVisitor.
     */
    private void updateBLEStates() throws JSONException {
        FDL.d(_TAG, "updateBLEStates");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        jsNativeMessage.put("cmd", "updateBLEStates");

        jsNativeMessageData.put("value",mafCommandProcessor.updateBLEState);

        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("window.NativeMessageHandler.postMessage('")
                .append(escapeForJavascriptString(message))
                .append("')");

        FDL.d(_TAG, stringBuilder.toString());
        javascriptList.add(new SimpleJavascriptEvaluator(stringBuilder.toString()));
        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());

        // Reset after queuing so a stale state is not sent again.
        mafCommandProcessor.updateBLEState = "";
    }

    private void setWifiConnectionStatus() throws JSONException {
        FDL.d(_TAG, "setWifiConnectionStatus");
        final JSONObject jsNativeMessage = new JSONObject();
        final JSONObject jsNativeMessageData = new JSONObject();

        // The command name is spelled "setWiFiConnectionStatus", with a capital F, and the page
        // must match it exactly.
        jsNativeMessage.put("cmd", "setWiFiConnectionStatus");

        jsNativeMessageData.put("value",mafCommandProcessor.wifiConnectionStatus);
        jsNativeMessage.put("data", jsNativeMessageData);

        String message = jsNativeMessage.toString();
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("window.NativeMessageHandler.postMessage('")
                .append(escapeForJavascriptString(message))
                .append("')");

        FDL.d(_TAG, "setWifiConnectionStatusJSBridge Script : "+stringBuilder);
        javascriptList.add(new SimpleJavascriptEvaluator(stringBuilder.toString()));
        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());
    }

    /**
     * The "deviceList" preference holds JSON array text. Example: [{"id":1}] is sent as
     * data.deviceList = [{"id":1}]. The empty default makes new JSONArray throw JSONException,
     * which reaches callWebJSInterface's catch, so nothing is queued.
     */
    private void setDeviceList() throws JSONException {
        FDL.d(_TAG, "setDeviceList");
        final JSONObject jsNativeMessage = new JSONObject();

        jsNativeMessage.put("cmd", "setDeviceList");
        String deviceListStr = meterSdkParams.getStringPref(mContext, "deviceList", "");   //convert String to json array
        FDL.d(_TAG,"deviceList="+deviceListStr);
        JSONArray jsonArray = new JSONArray(deviceListStr);

        final JSONObject jsNativeMessageData = new JSONObject();
        jsNativeMessageData.put("deviceList",jsonArray);
        jsNativeMessage.put("data",jsNativeMessageData);

        String message = jsNativeMessage.toString();

        javascriptList.add(new SimpleJavascriptEvaluator("window.NativeMessageHandler.postMessage('" + escapeForJavascriptString(message) + "')"));

        javascriptVisitorList.add(DefaultJavaScriptVisitor.getInstance());
    }
    
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Unlike the other builders, this queues a shared singleton evaluator, so the script is
     * produced when processJavascript evaluates it rather than now.
     */
    private void addSetNetworkInfo() throws JSONException {
        FDL.d(_TAG, "addSetNetworkInfo");

        javascriptList.add(SetNetworkInfoJavascriptEvaluator.getInstance());
        javascriptVisitorList.add(SetNetworkInfoJavascriptVisitor.getInstance());
    }

    /**
     * On the two panelist app URLs it records the logged-in state and the foreground time, then
     * signs in. For a market that isITAM accepts, it handles the login and logout pages. It always
     * ends by running the queue, so each page load gives pending messages another chance.
     */
    public void onPageFinished(final WebView view, final String url) {
        final Context context = view.getContext();
        if (url.equals(MAFUtil.getInstance().ITAM_PANELIST_APP_UAT) || url.equals(MAFUtil.getInstance().ITAM_PANELIST_APP)) {
            meterSdkParams.putStringPref(context, "app_login_state", "logged_in");
            isOnLoggedInPage = true;
            final long currentTime = System.currentTimeMillis();
            meterSdkParams.putLongPref(context, "last_foreground_time_as_long", currentTime);
            FDL.d(tag, SAVING_FOREGROUND_TIME + TimeUtils.getInstance().formatTime(currentTime));
            // Each load of a panelist app URL repeats this sign-in with the fixed email and token
            // values.
            SignIn.getInstance().onClick(context, NO_EMAIL, null, NO_OICD_TOKEN);
        } else {
            isOnLoggedInPage = false;
        }

        final String marketName = MeterSdkPreferences.getString(context, "user_selected_market", "");
        if(LocaleUtils.getInstance().isITAM(marketName)) {
            if (url.equals(MAFUtil.getInstance().ITAM_LOGIN)) {
                if (!PLVUtil.getInstance().validatePanelist(context, tag)) {
                    // Invalidation on the login page is skipped once the "NO" market has reached
                    // the logout page.
                    if(!isOnLoggedOutPage) {
                        PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                    }
                }
            }
            if (url.equals(MAFUtil.getInstance().ITAM_LOGOUT)) {
                meterSdkParams.putStringPref(context, "app_login_state", "logged_out");
                // Market "NO" is the only market that avoids invalidation on the logout page.
                // Instead it sets isOnLoggedOutPage, which blocks later login-page invalidation.
                if(marketName.compareTo("NO") != 0) {
                    PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                } else {
                    isOnLoggedOutPage =true;
                }
            }
        }
        String title = view.getTitle();

        FDL.d(tag, "chromium:onPageFinished: " + url + " title: " + title);
        processJavascript(view, "chromium:onPageFinished: ");
    }

    /**
     * Set by onCreate. The permission, find-a-meter and device-list builders read it, as does
     * callWebJSInterface, so it must be set before any of them run.
     */
    public Context mContext;

    /**
     * Checks pending items in a fixed priority order and handles only the first match, leaving the
     * rest for later calls. Most flags are cleared before building, so a failing build is not
     * retried. Find-a-meter values are cleared only after building, so a failure leaves them for
     * the next call. The UPDATE_WEB broadcast is sent even after an exception.
     */
    public void callWebJSInterface() {
        // Same singleton as the mafCommandProcessor field.
        MAFCommandProcessor mafCommandProcessor = MAFCommandProcessor.getInstance();
        FDL.d(_TAG, "callWebJSInterface");

        try {
            if (mafCommandProcessor.getPermissionStatus) {
                //Flag to prevent processing the logic again
                mafCommandProcessor.getPermissionStatus = false;
                addPermissionStatus();
            } else if (mafCommandProcessor.bridgeInitialized) {
                //Flag to prevent processing the logic again
                mafCommandProcessor.bridgeInitialized = false;
                addBridgeInitStatus();
            } else if (!mafCommandProcessor.requestUserForPermission.isEmpty() && mafCommandProcessor.setUserActionForPermission) {
                mafCommandProcessor.setUserActionForPermission = false;
                setUserActionForPermissionStatus();
            } else if (!mafCommandProcessor.selectedFindAMeter.isEmpty()) {
                setFindAMeterStatus();
                // The chained assignment resets both the meter ID and its status to "".
                mafCommandProcessor.selectedFindAMeter = mafCommandProcessor.selectedFindAMeterStatus = "";
            } else if (!mafCommandProcessor.selectedFindAMeterState.isEmpty()) {
                setFindMeterState();          
                mafCommandProcessor.selectedFindAMeterState = "";
            } else if (!mafCommandProcessor.selectedFindAMeterSingle.isEmpty()) {
                setFindMeterSignal();          
                mafCommandProcessor.selectedFindAMeterSingle = "";
            } else if(mafCommandProcessor.getDeviceList) {
                mafCommandProcessor.getDeviceList = false;
                setDeviceList();
            } else if (mafCommandProcessor.setFindMeterEnabled) {
                mafCommandProcessor.setFindMeterEnabled = false;
                mafCommandProcessor.sendFAMState("detecting");
            } else if (mafCommandProcessor.setMeterFound != null) {
                if (mafCommandProcessor.setMeterFound) {
                    final String selectedMeterId = meterSdkParams.getStringPref(mContext, "selectedMeterID");
                    mafCommandProcessor.sendFAMStatus(selectedMeterId);
                }
                mafCommandProcessor.setMeterFound = null;
            } else if(mafCommandProcessor.setBTConnectionStatus) {
                mafCommandProcessor.setBTConnectionStatus = false;
                addBTConnectionStatus();
            } else if (mafCommandProcessor.setWifiScanResult) {
                mafCommandProcessor.setWifiScanResult = false;
                addWifiScanResult();
            } else if(mafCommandProcessor.wifiConnectionStatusFlag) {
                mafCommandProcessor.wifiConnectionStatusFlag = false;
                setWifiConnectionStatus();
            } else if (mafCommandProcessor.updateBLEStateFlag) {
                mafCommandProcessor.updateBLEStateFlag = false;
                updateBLEStates();
            }

        } catch (Exception ex) {
            FDL.e(_TAG, "callWebJSInterface", ex);
        }

        //Pass the information to the UI to update the web page
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.UPDATE_WEB");
        mContext.sendBroadcast(intent);
    }

    /**
     * Walks both lists in step. A pair runs only when its visitor's visit returns true and its
     * evaluator returns a non-null script, and only pairs that ran are removed. Example: [A: visit
     * true, script "x"], [B: visit false] runs "x", removes A, and leaves B, so both sizes end at
     * 1. Because it calls evaluateJavascript, it must run on the UI thread.
     */
    public void processJavascript(final WebView view, final String reason) {
        final int size = javascriptList.size();
        FDL.d(_TAG, "processJavascript: " + reason);
        final StringBuilder stringBuilder = new StringBuilder();

        final Iterator<JavascriptEvaluator> itrJavascriptEvaluator = javascriptList.iterator();
        final Iterator<JavascriptVisitor> itrJavascriptVisitor = javascriptVisitorList.iterator();
        // The loop stops at the shorter list. Every builder appends to both lists, which keeps
        // them the same length.
        while (itrJavascriptVisitor.hasNext() && itrJavascriptEvaluator.hasNext()) {
            stringBuilder.delete(0, stringBuilder.length());
            final JavascriptVisitor javascriptVisitor = itrJavascriptVisitor.next();
            final JavascriptEvaluator javascriptEvaluator = itrJavascriptEvaluator.next();
            if (javascriptVisitor.visit(view.getContext())) {
                final String script = javascriptEvaluator.evaluate(view.getContext());
                if (script != null) {
                    stringBuilder.append(" - chromium:evaluateJavascript: ").append(script).append("reason").append(':').append(reason);
                    FDL.d(tag, stringBuilder.toString());
                    // No result callback is given, so the script's return value is discarded.
                    view.evaluateJavascript(script, null);
                    // Removing through both iterators keeps the pairs aligned and avoids
                    // ConcurrentModificationException. Removing from only one list would shift
                    // later evaluators onto the wrong visitors.
                    itrJavascriptVisitor.remove();
                    itrJavascriptEvaluator.remove();
                }
            }
        }
        FDL.d(tag, "processJavascript finished, javascriptList.size(): " + javascriptList.size() + ", javascriptVisitorList.size(): " + javascriptVisitorList.size());
    }

    private final boolean INIT_BRIDGE_ENABLED = true;

    private final boolean GET_APP_CONFIG_WORKAROUND_ENABLED = false;

    public void onBackPressed(Activity mActivity) {
    }
    /**
     * Used by addWifiScanResult. Field initializers run during construction, so it is ready before
     * any builder can be called.
     */
    private Gson gson =  new Gson();
}
