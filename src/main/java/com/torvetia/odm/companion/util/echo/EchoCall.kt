/*
 * Reports diagnostic echo events for a logged-in panelist to an endpoint built from
 * NCAConfig.echoAPI() plus an event value. call() checks the stored panelist id and id token,
 * salts and hashes the id, and then sends an EchoRequest on Dispatchers.IO, only logging what
 * comes back. callForAPI picks an event from a URL, and callForPermissions reports permission
 * changes. The change check compares current flags with values saved in SharedPref, so each state
 * is reported only when it differs from the last one stored.
 */
package com.torvetia.odm.companion.util.echo

import android.os.Build
import android.util.Log

import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.echo.ApiCall
import com.torvetia.odm.companion.model.api.echo.EchoRequest
import com.torvetia.odm.companion.repository.EchoRepository
import com.torvetia.odm.companion.ui.web.AllPermissionStatus
import com.torvetia.odm.companion.ui.web.WebViewActivity
import com.torvetia.odm.companion.util.CPPUtil
import com.torvetia.odm.companion.util.NCAConfig
import com.torvetia.odm.companion.util.crypto.AuthorityUtil

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import nielsen.metersdk.fdl.FDL

class EchoCall(private val echoRepository: EchoRepository) {

    companion object {
        private const val TAG = "EchoCall"
        /**
         * Drops the manufacturer when the model already starts with it, compared
         * case-insensitively; e.g. manufacturer "acme" with model "Acme X1" gives "Acme X1", and
         * with model "X1" gives "Acme X1" too.
         */
        val deviceName: String
            get() {
                val manufacturer: String = Build.MANUFACTURER
                val model: String = Build.MODEL
                return if (model.lowercase(Locale.US).startsWith(manufacturer.lowercase(Locale.US))) {
                    capitalize(model)
                } else {
                    capitalize(manufacturer) + " " + model
                }
            }

        /**
         * Only the first character is uppercased and the rest is kept as is; null or empty gives
         * "", so an empty manufacturer leaves a leading space before the model.
         */
        private fun capitalize(s: String?): String {
            if (s.isNullOrEmpty()) {
                return ""
            }
            val first = s[0]
            return if (Character.isUpperCase(first)) {
                s
            } else {
                Character.toUpperCase(first).toString() + s.substring(1)
            }
        }
    }

    fun call(event: String, message: String, apiCalls: List<ApiCall> = emptyList()) {
        // "-1" is the fallback for a missing id, so without a stored panelist id nothing is sent.
        if (SharedPref.read("panelist_id", "-1")!! == "-1") {
            Log.d(TAG, "User not logged in")
            return
        }

        val authData = SharedPref.readAuthData()
        // A missing token drops the event. The token is read here, before the coroutine starts, so
        // the send uses the value present at call time.
        val idToken = authData?.idToken ?: run {
            FDL.d(WebViewActivity.TAG, "EchoCall.call: readAuthData null")
            return
        }

        val cppUtil = CPPUtil()
        val userNameIdHashingSalt = cppUtil.getUserNameIdHashingSalt()
        val cSUserNameId =
            SharedPref.read("panelist_id", "-1")!! + userNameIdHashingSalt
        val userNameIdHash = AuthorityUtil.getUserNameIdHash(cSUserNameId)
        val versionName = "3.0.0 (2000011004)"

        // GlobalScope ties the send to no lifecycle; call() returns at once and results only reach
        // the log.
        GlobalScope.launch(Dispatchers.IO) {
            val request = EchoRequest(
                apiCalls = apiCalls,
                appMessage = message,
                appVersion = versionName,
                application = "NCA",
                source = userNameIdHash,
                event = event,
                deviceModel = deviceName,
                osType = "Android",
                osVersion = Build.VERSION.RELEASE
            )
            // No separator is inserted, so for Profile the URL is the echo base followed directly
            // by "profiles".
            val result = echoRepository.echoCall(
                "${NCAConfig.echoAPI()}${request.event}",
                request,
                idToken
            )
            result.collect {
                when (it.status) {
                    APIResult.Status.SUCCESS -> {
                        Log.d("Echo Call", "Success " + it.message)
                    }

                    APIResult.Status.LOADING -> {
                        Log.d("Echo Call", "Loading")
                    }

                    else -> {
                        // Any status other than SUCCESS or LOADING is logged as a failure, and
                        // status_message may print as null.
                        Log.d("Echo Call", "Failed " + it.error?.status_message)
                    }
                }
            }
        }
    }

    /**
     * The first matching substring wins, so a URL containing both "/install" and "/profile"
     * reports AppInstall; a URL matching none sends nothing.
     */
    fun callForAPI(url: String, apiCalls: List<ApiCall> = emptyList()) {
        if (url.contains("/install")) {
            call(EchoEvent.AppInstall.value, "Failed to send the app install info to $url", apiCalls)
        } else if (url.contains("/certificate")) {
            call(
                EchoEvent.Certificates.value,
                "Failed to get the app certificate from $url",
                apiCalls
            )
        } else if (url.contains("/profile")) {
            call(EchoEvent.Profile.value, "Failed to get the panelist profile from $url", apiCalls)
        } else if (url.contains("/findameter")) {
            call(
                EchoEvent.MeterFinder.value,
                "Failed to call the meter finder API by $url",
                apiCalls
            )
        }
    }

    /**
     * Saved flags default to false, so on a first run every true status is reported. Each new
     * value is written before its event is sent, so an unchanged state is not reported again.
     */
    fun callForPermissions(allPermissions: AllPermissionStatus) {
        val oldBluetoothStatus: Boolean = SharedPref.read("bluetooth_on_off", false)
        val oldBluetoothScanPermission: Boolean =
            SharedPref.read("bluetooth_scan", false)
        val oldLocationStatus: Boolean = SharedPref.read("location_on_off", false)
        val oldLocationFinePermission: Boolean =
            SharedPref.read("location_fine", false)
        val oldLocationCoursePermission: Boolean =
            SharedPref.read("location_course", false)
        val oldLocationBackgroundPermission: Boolean =
            SharedPref.read("precise_location", false)
        if (oldBluetoothStatus != allPermissions.bluetoothAdapterStatus) {
            SharedPref.write("bluetooth_on_off", allPermissions.bluetoothAdapterStatus)
            call(
                EchoEvent.BluetoothPermission.value,
                if (allPermissions.bluetoothAdapterStatus) "Enabled" else "Disabled"
            )
        }
        if (oldBluetoothScanPermission != allPermissions.bluetoothPermissionStatus) {
            SharedPref.write("bluetooth_scan", allPermissions.bluetoothPermissionStatus)
            call(
                EchoEvent.NearbyDevicePermission.value,
                if (allPermissions.bluetoothPermissionStatus) "Allowed" else "Denied"
            )
        }
        if (oldLocationStatus != allPermissions.locationEnable) {
            SharedPref.write("location_on_off", allPermissions.locationEnable)
            // Service on/off shares the LocationPermission event with the permission summary
            // below, told apart only by message text.
            call(
                EchoEvent.LocationPermission.value,
                if (allPermissions.locationEnable) "Service enabled" else "Service disabled"
            )
        }
        // A change in any of the three flags saves all three and sends a single summary.
        if (oldLocationFinePermission != allPermissions.locationFinePermissionStatus ||
            oldLocationCoursePermission != allPermissions.locationCoarsePermissionStatus ||
            oldLocationBackgroundPermission != allPermissions.locationBackgroundPermissionStatus) {
            SharedPref.write("location_fine", allPermissions.locationFinePermissionStatus)
            SharedPref.write("location_course", allPermissions.locationCoarsePermissionStatus)
            SharedPref.write("precise_location", allPermissions.locationBackgroundPermissionStatus)
            // Background permission is checked first. With background on, fine decides whether the
            // accuracy is approximate; with it off, fine and coarse decide the text.
            val status = if (allPermissions.locationBackgroundPermissionStatus
                && allPermissions.locationFinePermissionStatus) {
                "Allow all the time"
            } else if (allPermissions.locationBackgroundPermissionStatus) {
                "Allow all the time (approximate accuracy)"
            } else {
                // With background off, coarse on and fine off, the text is "Allow only when using
                // the app (approximate accuracy)".
                if (allPermissions.locationCoarsePermissionStatus
                    && allPermissions.locationFinePermissionStatus) {
                    "Allow only when using the app"
                } else {
                    if (allPermissions.locationCoarsePermissionStatus) {
                        "Allow only when using the app (approximate accuracy)"
                    } else {
                        "Not allow"
                    }
                }
            }
            call(EchoEvent.LocationPermission.value, status)
        }
    }
}
