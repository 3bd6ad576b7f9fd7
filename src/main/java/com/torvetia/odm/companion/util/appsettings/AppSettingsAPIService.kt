/*
 * Reports permission states to an app-settings endpoint, sending only those whose value differs
 * from the one last stored in SharedPref under "key_" plus the permission name. The comparison and
 * the stored-value updates run on the caller's thread. A coroutine on Dispatchers.IO then reads
 * the stored id token and sends one request per changed key through AppSettingsRepository. Error
 * results that carry metadata are passed to SingleApp.echoCall.
 */
package com.torvetia.odm.companion.util.appsettings

import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.OkHttpAPIResult
import com.torvetia.odm.companion.repository.AppSettingsRepository
import com.torvetia.odm.companion.ui.web.WebViewActivity
import com.torvetia.odm.companion.util.NCAConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nielsen.metersdk.fdl.FDL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class AppSettingsAPIService(private val appSettingsRepository: AppSettingsRepository) {

    companion object {
        private const val TAG = "AppSettingsAPIService"
        /**
         * Holds the single shared instance; the isInitialized check in getInstance decides whether
         * it is created.
         */
        private lateinit var INSTANCE: AppSettingsAPIService

        /**
         * Locking on the companion makes concurrent first calls create only one instance, so the
         * repository argument is used only on the very first call.
         */
        fun getInstance(appSettingsRepository: AppSettingsRepository): AppSettingsAPIService {
            synchronized(this) {
                if (!::INSTANCE.isInitialized) {
                    INSTANCE = AppSettingsAPIService(appSettingsRepository)
                }
                return INSTANCE
            }
        }
    }

    fun appSettings(applicationID: String, permissions: Map<String, String>) {
        val appSettingsUrl = NCAConfig.ncaAppBaseEndpoint()
        // With no configured endpoint nothing is compared or stored, so every permission counts as
        // changed once an endpoint exists.
        if (appSettingsUrl.isEmpty())  return

        //Prepare Permission Map that state is changed
        val permissionsNew = HashMap<String, String>()
        for (permission in permissions) {
            val key = permission.key
            val value = permission.value
            // A key never stored reads as null and always differs. For example, stored "granted"
            // and incoming "denied" is written and sent, while an identical value is skipped.
            val storedValue = SharedPref.read("key_${key}", null)
            if (storedValue != value) {
                SharedPref.write("key_${key}", value)
                permissionsNew[key] = value
            }
        }

        if (permissionsNew.isEmpty()) return  //No permission state is changed.

        FDL.d(TAG, "App Settings Permission: $permissionsNew")

        // Send each changed permission to the app settings API
        GlobalScope.launch(Dispatchers.IO) {
            val authData = SharedPref.readAuthData()
            // Stored values were already updated above, so when auth data or the token is missing
            // these changes are not sent on a later call with the same values.
            if (authData == null) {
                FDL.d(WebViewActivity.TAG, "checkRefreshToken: readAuthData null")
                return@launch
            }
            val token = authData.idToken
            if (token == null) {
                FDL.d(WebViewActivity.TAG, "checkRefreshToken: readAuthData null")
                return@launch
            }
            val headers = hashMapOf(
                "Authorization" to token,
                "Content-Type" to "application/json"
            )
            for (permission in permissionsNew) {
                // Quoting turns the raw value into a JSON string body, so granted is sent as
                // "granted".
                val jsonValue = ("\"" + permission.value + "\"").toRequestBody("application/json; charset=utf-8".toMediaType())
                val key = permission.key
                // "appsetting" is appended directly to the base endpoint, so that endpoint must
                // already end with a path separator.
                val requestUrl = "${appSettingsUrl}appsetting?key=$key&deviceId=$applicationID"
                // Requests run one after another in map order on the IO coroutine.
                val okHttpResult = appSettingsRepository.appSettings(requestUrl, jsonValue, headers)
                if (okHttpResult.status == OkHttpAPIResult.Status.SUCCESS) {
                    FDL.d(TAG, "AppSettings API Response Success")
                } else if (okHttpResult.status == OkHttpAPIResult.Status.ERROR) {
                    FDL.d(TAG, "AppSettings API Error: ${okHttpResult.message}")
                    okHttpResult.metaData?.let {
                        SingleApp.echoCall?.callForAPI(it.httpUrl, listOf(it))
                    }
                }
            }
        }
    }
}
