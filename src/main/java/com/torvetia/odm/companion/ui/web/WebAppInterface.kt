/*
 * Receives command strings from JavaScript in a WebView, parses each into a JSONObject and
 * forwards it to the matching JStoKtCallbacksInterface method on the hosting Context. The Context
 * is checked once at construction and kept as the callback target, so every later command goes to
 * that same object. Parse failures and JSONExceptions thrown during dispatch are logged and
 * swallowed, and unknown commands are only logged.
 */
package com.torvetia.odm.companion.ui.web

import android.content.Context
import android.webkit.JavascriptInterface
import nielsen.metersdk.fdl.FDL
import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(private val mContext: Context) {
    private var jsToKtCallbacksInterface: JStoKtCallbacksInterface

    /**
     * Page scripts can call this once the object is registered with the WebView, which calls it on
     * its own background thread, so the callbacks also run off the main thread.
     */
    @JavascriptInterface
    fun jsCommand(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            // optString does not throw, so this line is logged even when cmd is absent; the lookup
            // in callFromJavaScript then throws instead.
            FDL.d(TAG, "Command data: ${jsonObject.optString("cmd")}")
            callFromJavaScript(jsonObject)
        } catch (e: JSONException) {
            FDL.e(TAG, "Exception for: $jsonString", e)
        }
    }

    // Dispatches a web command to the hosting context by its "cmd" value
    @Throws(JSONException::class)
    private fun callFromJavaScript(jsonObject: JSONObject) {
        // get throws JSONException when cmd is missing. The value is compared by equality with the
        // string labels, so a non-string cmd falls through to else. Some labels differ from the
        // method they reach, for example clearUserSession calls logout without the payload.
        when (jsonObject["cmd"]) {
            "initBridge" -> jsToKtCallbacksInterface.initBridge(jsonObject)
            "setEnvEndpoints" -> jsToKtCallbacksInterface.setEnvEndpoints(jsonObject)
            "homeScreenLoaded" -> jsToKtCallbacksInterface.homeScreenLoaded(jsonObject)
            "updateToken" -> jsToKtCallbacksInterface.updateToken(jsonObject)
            "redirectToNielsenSettings" -> jsToKtCallbacksInterface.managePermissions(jsonObject)
            "clearUserSession" -> jsToKtCallbacksInterface.logout()
            "setCurrentUserProfile" -> jsToKtCallbacksInterface.setCurrentUserProfile(jsonObject)
            "setPermissionStatus" -> jsToKtCallbacksInterface.wearReminderOnOff(jsonObject)
            "getWearReminderDetails" -> jsToKtCallbacksInterface.sendWearReminderDataToJS(jsonObject)
            "setWearRemindersAction" -> jsToKtCallbacksInterface.wearReminderCRUD(jsonObject)
            "getPermissionStatus" -> jsToKtCallbacksInterface.getPermissionStatus(jsonObject)
            "requestUserForPermission" -> jsToKtCallbacksInterface.requestUserForPermission(jsonObject)
            "saveDeviceList" -> jsToKtCallbacksInterface.saveDeviceList(jsonObject)
            "requestForFindAMeter" -> jsToKtCallbacksInterface.requestForFindAMeter(jsonObject)
            "setFindaMeterEnabled" -> jsToKtCallbacksInterface.sendFindMeterEnabled(jsonObject)
            "setMeterFound" -> jsToKtCallbacksInterface.setMeterFound(jsonObject)
            "setInAppSettings" -> jsToKtCallbacksInterface.setInAppSettings(jsonObject)
            "getInAppSettings" -> jsToKtCallbacksInterface.getInAppSettings(jsonObject)
            "setSupportedFeatures" -> jsToKtCallbacksInterface.setSupportedFeatures(jsonObject)
            "playBeepSound" -> jsToKtCallbacksInterface.playBeepSound(jsonObject)
            "backButtonClicked" -> jsToKtCallbacksInterface.webBackButtonClicked(jsonObject)
            "setAppConfig" -> jsToKtCallbacksInterface.setAppConfig(jsonObject)
            "performCallUsAction" -> jsToKtCallbacksInterface.performCallUsAction(jsonObject)
            "openWebBrowser" -> jsToKtCallbacksInterface.openWebBrowser(jsonObject)
            "performSendFeedBack" -> jsToKtCallbacksInterface.performSendFeedBack(jsonObject)
            "closeApplication" -> jsToKtCallbacksInterface.closeApplication(jsonObject)
            "backButtonEnable" -> jsToKtCallbacksInterface.backButtonEnable(jsonObject)
            "getDeviceCharacteristics" -> jsToKtCallbacksInterface.getDeviceCharacteristics(jsonObject)
            "setUpgradeSuccess" -> jsToKtCallbacksInterface.setUpgradeSuccess(jsonObject)
            else -> FDL.d(TAG, "$jsonObject Command Not Implemented")
        }
    }

    companion object {
        private val TAG: String = WebAppInterface::class.java.simpleName
    }

    init {
        // The hosting Context must implement the callback interface; any other Context makes
        // construction throw NotImplementedError.
        jsToKtCallbacksInterface = if (mContext is JStoKtCallbacksInterface) {
            mContext
        } else {
            throw NotImplementedError("JStoNativeInterface not implemented")
        }
    }
}
