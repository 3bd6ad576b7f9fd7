/*
 * Loads a user's profile or household profile over Retrofit and recovers from an expired session.
 * Each call goes through the inherited getResponse wrapper. A 401 triggers the inherited
 * refreshToken wrapper, using the refresh token and client id read from SharedPref. The renewed
 * tokens are written back to SharedPref before the same request is repeated with the new id token,
 * so later reads of the stored auth data see them.
 */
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
 * Fetches personal and household profiles, renewing the stored auth tokens on a 401 and trying
 * once again.
 */
class ProfileRemoteDataSource(private val retrofit: Retrofit) :
    RemoteDataSource(retrofit) {
    /**
     * The caller's token is used only for the first attempt; the retry uses the id token from the
     * refresh response instead.
     */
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
                // Only a SUCCESS status leads to storing and retrying; any other refresh outcome
                // falls through and returns the original 401 result, not the refresh error.
                if (tokenResult.status == APIResult.Status.SUCCESS) {
                    // Stored before the retry so that SharedPref already holds the renewed id,
                    // access and token type when the second request runs.
                    SharedPref.refreshAuthData(
                        tokenResult.data?.idToken!!,
                        tokenResult.data.accessToken,
                        tokenResult.data.tokenType
                    )
                    // Retried once: a second 401 is the caller's.
                    return getResponse({ apiService.getProfile(tokenResult.data.idToken, url, deviceId) }, "Error fetching Profile")
                }
            }
        }
        // Reached on success, on any error other than 401, or on a 401 whose token refresh failed.
        return result
    }

    /**
     * Follows the same steps as getProfile, but sends householdId where getProfile sends deviceId.
     */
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
                // As in getProfile, a failed refresh skips the retry.
                if (tokenResult.status == APIResult.Status.SUCCESS) {
                    SharedPref.refreshAuthData(
                        tokenResult.data?.idToken!!,
                        tokenResult.data.accessToken,
                        tokenResult.data.tokenType
                    )
                     // Retried once, as getProfile.
                     return getResponse({ apiService.getHouseholdProfile(tokenResult.data.idToken, url, householdId) }, "Error fetching Profile")
                }
            }
        }
        // Returns the first response unchanged whenever no retry took place.
        return result
    }
}
