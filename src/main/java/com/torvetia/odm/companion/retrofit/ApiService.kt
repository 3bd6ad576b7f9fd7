/*
 * Declares the Retrofit endpoints as suspend functions. Each method takes its target through @Url,
 * so the caller picks the endpoint at run time: a relative path is resolved against the Retrofit
 * base URL and an absolute one replaces it. Most calls send a caller-supplied Authorization value,
 * refreshToken sends form fields and feedback uploads a multipart part. Every method returns
 * Response<T>, so a non-2xx status arrives as a result to inspect rather than as an exception,
 * while network failures still throw.
 */
package com.torvetia.odm.companion.retrofit

import com.torvetia.odm.companion.model.api.appsettings.AppSettingsModel
import com.torvetia.odm.companion.model.api.auth.request.AuthRequestModel
import com.torvetia.odm.companion.model.api.auth.response.AuthResponseModel
import com.torvetia.odm.companion.model.api.contactus.ContactUsModel
import com.torvetia.odm.companion.model.api.contactus.ContactUsRequest
import com.torvetia.odm.companion.model.api.echo.EchoRequest
import com.torvetia.odm.companion.model.api.echo.EchoResponseModel
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpRequest
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpResponseModel
import com.torvetia.odm.companion.model.api.feedback.FeedbackModel
import com.torvetia.odm.companion.model.api.finder.MeterFinderRequest
import com.torvetia.odm.companion.model.api.finder.MeterFinderResponse
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateRequestModel
import com.torvetia.odm.companion.model.api.generatecertificate.GenerateCertificateResponseModel
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GeneratedCertificateFromBackend
import com.torvetia.odm.companion.model.api.generatecetificatefrombackend.GetCertificateRequest
import com.torvetia.odm.companion.model.api.getcertificate.GetCertificateResponseModel
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdProfileResponseModel
import com.torvetia.odm.companion.model.api.install.InstallRequest
import com.torvetia.odm.companion.model.api.install.InstallResponseModel
import com.torvetia.odm.companion.model.api.profile.ProfileResponseModel

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

import unnamed.RefreshTokenModel

interface ApiService {

        /**
         * The token is sent verbatim as the Authorization value, so the caller must include any
         * scheme prefix the server expects.
         */
        @POST
        suspend fun generateCertificate(
            @Header("Authorization") token: String,
            @Url url: String,
            @Body generateCertificateRequest: GenerateCertificateRequestModel): Response<GenerateCertificateResponseModel>

    @POST
    suspend fun generateCertificateFromBackend(
        @Header("Authorization") token: String,
        @Url url: String,
        @Body getCertificateRequest: GetCertificateRequest): Response<GeneratedCertificateFromBackend>

        /**
         * deviceId is added to the URL as a query parameter, and Retrofit URL-encodes it.
         */
        @GET
        suspend fun getProfile(
            @Header("Authorization") token: String,
            @Url url: String,
            @Query("deviceId") deviceId: String): Response<ProfileResponseModel>

        @GET
        suspend fun getCertificate(
            @Header("Authorization") token: String,
            @Url url: String,
            @Query("gatewayId") gatewayId: String): Response<GetCertificateResponseModel>

        /**
         * The three fields are sent as an application/x-www-form-urlencoded body, and no
         * Authorization header is added, so the refresh token field is the only credential in the
         * request.
         */
        @FormUrlEncoded
        @POST
        suspend fun refreshToken(@Url url: String,
            @Field("grant_type") grantType: String,
            @Field("refresh_token") refreshToken: String,
            @Field("client_id") clientId: String) : Response<RefreshTokenModel>

        @GET
        suspend fun getHouseholdProfile(@Header("Authorization") token: String,
                                        @Url url: String,
                                        @Query("household_id") householdId: String): Response<HouseholdProfileResponseModel>

        @Multipart
        @POST
        suspend fun feedback(
            @HeaderMap headers: Map<String, String>,
            @Url url: String,
            @Part dbFile: MultipartBody.Part): Response<FeedbackModel>

        /**
         * The raw RequestBody bypasses the Gson converter, so its own media type becomes the
         * request's content type.
         */
        @POST
        suspend fun appSettings(
            @HeaderMap headers: Map<String, String>,
            @Url url: String,
            @Body appSettingsRequest: RequestBody): Response<AppSettingsModel>

    @POST
    suspend fun contactUs(
        @Header("Authorization") token: String,
        @Url url: String,
        @Body contactUsRequest: ContactUsRequest): Response<ContactUsModel>

    @POST
    suspend fun findAMeter(@Header("Authorization") token: String,
                           @Url url: String,
                           @Body meterFinderRequest: MeterFinderRequest): Response<MeterFinderResponse>

    /**
     * These fixed headers select the Cognito InitiateAuth action, and this Content-Type replaces
     * the JSON media type the Gson converter would otherwise set on the body.
     */
    @Headers(
        "Content-Type: application/x-amz-json-1.1",
        "x-amz-target: AWSCognitoIdentityProviderService.InitiateAuth"
    )
    /**
     * There is no Authorization parameter here because this call returns the auth response that
     * later calls depend on.
     */
    @POST
    suspend fun authenticate(
        @Url url: String,
        @Body authRequestModel: AuthRequestModel
    ): Response<AuthResponseModel>

    @POST
    suspend fun install(
        @Header("Authorization") token: String,
        @Url url: String,
        @Body installRequest: InstallRequest): Response<InstallResponseModel>

    /**
     * The request carries neither an Authorization header nor a header map.
     */
    @POST
    suspend fun envLookUp(
        @Url url: String,
        @Body envLookUpRequest: ENVLookUpRequest): Response<ENVLookUpResponseModel>

    /**
     * The token is nullable, and Retrofit omits a header whose value is null, so this call can go
     * out without Authorization.
     */
    @POST
    suspend fun echoCall(
        @Header("Authorization") token: String?,
        @Url url: String,
        @Body echoRequest: EchoRequest): Response<EchoResponseModel>
}
