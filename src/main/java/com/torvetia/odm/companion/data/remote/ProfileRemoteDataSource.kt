package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdProfileResponseModel
import com.torvetia.odm.companion.model.api.profile.ProfileResponseModel
import com.torvetia.odm.companion.retrofit.ApiService
import com.torvetia.odm.companion.util.NCAConfig
import retrofit2.Retrofit
import unnamed.RefreshTokenModel

/**
 * Fetches personal and household profiles, renewing the stored auth tokens once per 401 before
 * trying again.
 */
class ProfileRemoteDataSource(private val retrofit: Retrofit) :
    RemoteDataSource(retrofit) {
    suspend fun getProfile(
        url: String,
        deviceId: String,
        token: String
    ): APIResult<ProfileResponseModel> {
        val apiService =
            retrofit.create(ApiService::class.java)
        val result =
            getResponse({ apiService.getProfile(token, url, deviceId) }, "Error fetching Profile")
        val error = result.error
        if (error != null) {
            // On 401, refresh the auth token and retry with the new id token
            if (error.status_code == 401) {
                val tokenResult =
                    refreshToken(
                        {
                            apiService.refreshToken(
                                NCAConfig.refreshTokenAPI(),
                                "refresh_token",
                                SharedPref.readAuthData()?.refreshToken ?: "",
                                SharedPref.readEnvData().envlookupResults.cognitoClientId
                            )
                        },
                        "Error fetching Certificate"
                    )
                if (tokenResult.status == APIResult.Status.SUCCESS) {
                    // The new tokens are stored before the retry, so later requests that read
                    // saved auth data also use them.
                    SharedPref.refreshAuthData(
                        tokenResult.data?.idToken!!,
                        tokenResult.data.accessToken,
                        tokenResult.data.tokenType
                    )
                    // A second 401 triggers another refresh and call, so this repeats until a call
                    // stops returning 401 or a refresh fails.
                    return getProfile(url, deviceId, tokenResult.data.idToken)
                }
            }
        }
        // Non-401 errors, and 401s whose refresh failed, come back to the caller unchanged.
        return result
    }

    suspend fun getHouseholdProfile(
        url: String,
        householdId: String,
        token: String
    ): APIResult<HouseholdProfileResponseModel> {
        val apiService =
            retrofit.create(ApiService::class.java)
        val result =
            getResponse({ apiService.getHouseholdProfile(token, url, householdId) }, "Error fetching Profile")
        val error = result.error
        if (error != null) {
            // On 401, refresh the auth token and retry with the new id token
            if (error.status_code == 401) {
                val tokenResult =
                    refreshToken(
                        {
                            apiService.refreshToken(
                                NCAConfig.refreshTokenAPI(),
                                "refresh_token",
                                SharedPref.readAuthData()?.refreshToken ?: "",
                                SharedPref.readEnvData().envlookupResults.cognitoClientId
                            )
                        },
                        "Error fetching Certificate"
                    )
                if (tokenResult.status == APIResult.Status.SUCCESS) {
                    SharedPref.refreshAuthData(
                        tokenResult.data?.idToken!!,
                        tokenResult.data.accessToken,
                        tokenResult.data.tokenType
                    )
                     // Same refresh-and-retry cycle as getProfile, ending only when a call stops
                     // returning 401 or a refresh fails.
                     return getHouseholdProfile(url, householdId, tokenResult.data.idToken)
                }
            }
        }
        return result
    }
}
