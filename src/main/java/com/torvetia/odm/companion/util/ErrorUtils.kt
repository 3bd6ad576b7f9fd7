package com.torvetia.odm.companion.util

import com.torvetia.odm.companion.model.api.APIError
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Reads an error answer's body as an APIError; its status_code is always the answer's HTTP code,
 * which the token refresh on 401 relies on.
 */
object ErrorUtils {
    fun parseError(response: Response<*>, retrofit: Retrofit): APIError? {
        val body = try {
            response.errorBody()?.let {
                retrofit.responseBodyConverter<APIError>(APIError::class.java, arrayOfNulls(0)).convert(it)
            }
        } catch (e: Exception) {
            null
        }
        return APIError(response.code(), body?.status_message)
    }
}
