/*
 * Wraps network calls made through Retrofit or plain OkHttp so that each one is timed with
 * wall-clock dates, logged with its status code and URL, and returned as a result object carrying
 * an ApiCall record. The caller passes the call as a lambda, and the wrapper records a start time,
 * invokes it, records an end time and then branches on whether the HTTP status is successful.
 * Failed Retrofit responses are parsed into an APIError through ErrorUtils using the shared
 * retrofit instance, while failed OkHttp responses build the error from the status line.
 */
package com.torvetia.odm.companion.data.remote

import android.util.Log
import com.torvetia.odm.companion.model.api.APIError
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.OkHttpAPIResult
import com.torvetia.odm.companion.model.api.echo.ApiCall
import com.torvetia.odm.companion.util.ErrorUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Each wrapper times one call, logs it and turns the outcome into a result object. Any Throwable
 * other than cancellation is caught, so callers get an error result instead of an exception.
 */
abstract class RemoteDataSource(private val retrofit: Retrofit) {

    /**
     * Follows the same steps as getResponse, except that a thrown error yields the fixed message
     * "Unknown Error" instead of the exception text.
     */
    suspend fun <T> refreshToken(request: suspend () -> Response<T>, defaultErrorMessage: String): APIResult<T> {
        try {
            Log.i("RemoteDataSource", "I'm working in thread: ${Thread.currentThread().name}")
            // A new SimpleDateFormat is built on every call because instances are not thread-safe,
            // and Locale.US keeps the digits ASCII whatever the device locale is.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val currentTime = Date()
            val startTime = formatter.format(currentTime)

            val response: Response<T> = request()

            val now = Date()
            val endTime = formatter.format(now)

            // Elapsed time is in milliseconds: a start at 1000 ms and an end at 1250 ms give 250,
            // which is later narrowed to Int for ApiCall.
            val elapsedTime = now.time - currentTime.time
            val status_code = response.code()
            // The request URL is used whole, so its query and braces are kept as sent.
            val url: String = response.raw().request.url.toUrl().toString()

            Log.d(TAG, "Start Time: $startTime, End Time: $endTime, Elapse Time: $elapsedTime, Status Code: $status_code, URL: $url")

            // isSuccessful covers codes 200 to 299, and the body may still be null, for example on
            // a 204.
            return if (response.isSuccessful) {
                val body: T? = response.body()

                // API Result
                APIResult.success("Success", body, ApiCall(elapsedTime.toInt(), response.code(), startTime, endTime, "success", url))

            } else {

                // The error body is converted with the retrofit instance's converters. If the
                // result is null, defaultErrorMessage becomes both the result message and the
                // ApiCall status text.
                val error: APIError? = ErrorUtils.parseError(response, retrofit)

                // API Result
                APIResult.error(error?.status_message ?: defaultErrorMessage, error, ApiCall(elapsedTime.toInt(), response.code(), startTime, endTime, error?.status_message ?: defaultErrorMessage, url))
            }

        } catch (exception: Throwable) {
            // Rethrowing cancellation lets coroutine cancellation propagate instead of turning it
            // into an error result.
            if (exception is CancellationException) throw exception

            Log.e("$TAG 3 - refreshToken", exception.toString())

            // API Result
            return APIResult.error("Unknown Error", null, null)
        }
    }

    /**
     * Shared suspend wrapper for Retrofit calls. When a call throws, no timing exists, so the
     * ApiCall is null and the message embeds the exception's toString.
     */
    suspend fun <T> getResponse(request: suspend () -> Response<T>, defaultErrorMessage: String): APIResult<T> {
        try {
            Log.i("RemoteDataSource", "I'm working in thread: ${Thread.currentThread().name}")
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val currentTime = Date()
            val startTime = formatter.format(currentTime)

            val response: Response<T> = request()

            val now = Date()
            val endTime = formatter.format(now)

            val elapsedTime = now.time - currentTime.time
            val status_code = response.code()
            // The URL is taken from the raw response's request
            val url: String = response.raw().request.url.toUrl().toString()

            Log.d(TAG, "Start Time: $startTime, End Time: $endTime, Elapse Time: $elapsedTime, Status Code: $status_code, URL: $url")

            return if (response.isSuccessful) {
                val body: T? = response.body()

                // API Result
                APIResult.success("Success", body, ApiCall(elapsedTime.toInt(), response.code(), startTime, endTime, "success", url))

            } else {

                val error: APIError? = ErrorUtils.parseError(response, retrofit)

                // API Result
                APIResult.error(error?.status_message ?: defaultErrorMessage, error, ApiCall(elapsedTime.toInt(), response.code(), startTime, endTime, error?.status_message ?: defaultErrorMessage, url))
            }
        } catch (exception: Throwable) {
            if (exception is CancellationException) throw exception

            Log.e("$TAG 3 - getResponse", exception.toString())

            // API Result
            return APIResult.error("Local Error: $exception", null, null)
        }
    }

    /**
     * This method is not suspend, so the request runs blocking on the caller's thread, which the
     * thread log line records.
     */
    fun getOKHttpResponse(request: () -> okhttp3.Response, defaultErrorMessage: String): OkHttpAPIResult {
        try {
            Log.i("RemoteDataSource", "I'm working in thread: ${Thread.currentThread().name}")
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val currentTime = Date()
            val startTime = formatter.format(currentTime)

            val response: okhttp3.Response = request()

            val now = Date()
            val endTime = formatter.format(now)

            val elapsedTime = now.time - currentTime.time
            val status_code = response.code
            val urlString: String = response.request.url.toUrl().toString()

            Log.d(TAG, "Start Time: $startTime, End Time: $endTime, Elapse Time: $elapsedTime, Status Code: $status_code, URL: $urlString")

            return if (response.isSuccessful) {
                // The body is returned unread, so the caller must consume and close it.
                val body: ResponseBody? = response.body

                // API Result
                OkHttpAPIResult.success("Success", body, ApiCall(elapsedTime.toInt(), response.code, startTime, endTime, "success", urlString))

            } else {

                val errorMessage = response.message
                // The reason phrase is read before close, and closing releases the connection
                // because no body is handed out on failure.
                response.close()
                val error: APIError = APIError(response.code, errorMessage)

                // API Result
                OkHttpAPIResult.error(error.status_message ?: defaultErrorMessage, error, ApiCall(elapsedTime.toInt(), response.code, startTime, endTime, error.status_message ?: defaultErrorMessage, urlString))
            }
        } catch (exception: Throwable) {

            // Every Throwable is caught here, including I/O failures thrown by the request lambda.
            Log.e("$TAG 3 - getOKHttpResponse", exception.toString())

            // API Result
            return OkHttpAPIResult.error("Local Error: $exception", null, null)
        }
    }

    companion object {
        /**
         * Used for the timing log and as the prefix of the error tags, such as "RemoteDataSource 3
         * - getResponse".
         */
        private const val TAG: String = "RemoteDataSource"
    }

}
