/*
 * Declares the native operations a web page can trigger, each taking the parsed JSON command
 * object as its payload. WebAppInterface requires its Context to implement this interface and
 * routes each incoming command string to one of these methods, sometimes under a different name.
 * Only logout receives no payload.
 */
package com.torvetia.odm.companion.ui.web

import org.json.JSONException
import org.json.JSONObject

interface JStoKtCallbacksInterface {
    fun initBridge(jsonObject: JSONObject)
    fun homeScreenLoaded(jsonObject: JSONObject)
    fun openWebBrowser(jsonObject: JSONObject)
    fun updateToken(jsonObject: JSONObject)
    fun performSendFeedBack(jsonObject: JSONObject)
    fun performCallUsAction(jsonObject: JSONObject)
    fun getPermissionStatus(jsonObject: JSONObject)

    /**
     * May throw JSONException; the dispatcher does not catch it, so it reaches jsCommand, which
     * logs it and drops the command.
     */
    @Throws(JSONException::class)
    fun setEnvEndpoints(jsonObject: JSONObject)

    fun managePermissions(jsonObject: JSONObject)
    fun logout()
    fun setCurrentUserProfile(jsonObject: JSONObject)
    fun wearReminderOnOff(jsonObject: JSONObject)
    fun sendWearReminderDataToJS(jsonObject: JSONObject)
    fun wearReminderCRUD(jsonObject: JSONObject)
    fun requestUserForPermission(jsonObject: JSONObject)
    fun requestForFindAMeter(jsonObject: JSONObject)
    fun setMeterFound(jsonObject: JSONObject)
    fun setInAppSettings(jsonObject: JSONObject)
    fun getInAppSettings(jsonObject: JSONObject)
    fun setAppConfig(jsonObject: JSONObject)
    fun sendFindMeterEnabled(jsonObject: JSONObject)
    fun setSupportedFeatures(jsonObject: JSONObject)
    fun playBeepSound(jsonObject: JSONObject)

    /**
     * Same JSONException contract as setEnvEndpoints.
     */
    @Throws(JSONException::class)
    fun saveDeviceList(jsonObject: JSONObject)

    fun webBackButtonClicked(jsonObject: JSONObject)
    fun closeApplication(jsonObject: JSONObject)
    fun backButtonEnable(jsonObject: JSONObject)

    fun getDeviceCharacteristics(jsonObject: JSONObject)
    fun setUpgradeSuccess(jsonObject: JSONObject)
}
