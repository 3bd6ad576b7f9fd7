/*
 * Sends an install request through the Retrofit ApiService and, if it fails with status 401,
 * exchanges the stored refresh token for new tokens and tries once more. The refresh reads auth
 * and environment data from SharedPref and, on success, writes the new id, access and token-type
 * values back there for later requests.
 */
package com.torvetia.odm.companion.data.remote

import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.install.InstallRequest
import com.torvetia.odm.companion.model.api.install.InstallResponseModel
import com.torvetia.odm.companion.retrofit.ApiService
import com.torvetia.odm.companion.util.NCAConfig
import retrofit2.Retrofit
import unnamed.RefreshTokenModel

/**
 * Keeps its own Retrofit reference to build ApiService, while getResponse and refreshToken come
 * from RemoteDataSource.
 */
class InstallRemoteDataSource(private val retrofit: Retrofit) : RemoteDataSource(retrofit) {

    suspend fun install(
        url: String,
        installRequest: InstallRequest,
        token: String
    ): APIResult<InstallResponseModel> {
        val apiService = retrofit.create(ApiService::class.java)
        val installResult = getResponse(
            request = {
                apiService.install(
                    token, url, installRequest
                )
            },
            defaultErrorMessage = "Error fetching Auth"
        )
        // On 401 refresh the tokens once and retry with the new id token
        installResult.error?.let { error ->
            if (error.status_code == 401) {
                // Uses a refresh_token grant with the stored refresh token and the cognitoClientId
                // from the environment data, both read at call time.
                val refreshRequest = refreshToken(
                    request = {
                        val authData = SharedPref.readAuthData()
                        val refreshToken = authData?.refreshToken ?: ""
                        val envData = SharedPref.readEnvData()
                        val cognitoClientId = envData.envlookupResults.cognitoClientId

                        apiService.refreshToken(
                            NCAConfig.refreshTokenAPI(),
                            "refresh_token",
                            refreshToken,
                            cognitoClientId
                        )
                    }, defaultErrorMessage = "Error fetching Certificate"
                )

                // If the refresh fails, control falls through and the original 401 result is
                // returned.
                if (refreshRequest.status == APIResult.Status.SUCCESS) {
                    val refreshTokenData = refreshRequest.data as RefreshTokenModel
                    val idToken = refreshTokenData.idToken!!

                    // Saving before the retry keeps the new tokens even if the retry fails.
                    SharedPref.refreshAuthData(
                        idToken,
                        refreshTokenData.accessToken,
                        refreshTokenData.tokenType
                    )

                    // Retried once with the new id token: a second 401 is the caller's.
                    return getResponse(
                        request = { apiService.install(idToken, url, installRequest) },
                        defaultErrorMessage = "Error fetching Auth"
                    )
                }
            }
        }
        // Reached on success, on non-401 errors, or after a failed refresh.
        return installResult
    }
}
