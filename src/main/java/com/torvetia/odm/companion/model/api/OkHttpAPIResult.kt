/*
 * Carries the outcome of a call that returns a raw OkHttp response body: a status plus optional
 * body, error, message and call metadata. Companion factories set the status and leave unused
 * fields null.
 */
package com.torvetia.odm.companion.model.api

import com.torvetia.odm.companion.model.api.echo.ApiCall
import okhttp3.ResponseBody

data class OkHttpAPIResult(
    val status: Status,
    val data: ResponseBody?,
    val error: APIError?,
    val message: String?,
    val metaData: ApiCall?
) {
    companion object {
        /**
         * Keeps the body as given without reading it; an OkHttp ResponseBody can be read only
         * once.
         */
        fun success(message: String, data: ResponseBody?, metaData: ApiCall?): OkHttpAPIResult =
            OkHttpAPIResult(
                Status.SUCCESS,
                data,
                null,
                message,
                metaData
            )

        /**
         * Error results carry no body.
         */
        fun error(message: String, error: APIError?, metaData: ApiCall?): OkHttpAPIResult =
            OkHttpAPIResult(
                Status.ERROR,
                null,
                error,
                message,
                metaData
            )

        /**
         * Loading and init take an optional body but never an error, message or metadata.
         */
        fun loading(data: ResponseBody? = null): OkHttpAPIResult =
            OkHttpAPIResult(
                Status.LOADING,
                data,
                null,
                null,
                null
            )

        fun init(data: ResponseBody? = null): OkHttpAPIResult =
            OkHttpAPIResult(
                Status.INIT,
                data,
                null,
                null,
                null
            )
    }

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING,
        INIT
    }

    /**
     * Leaves metaData out of the text.
     */
    override fun toString(): String {
        return "Result(status=$status, data=$data, error=$error, message=$message)"
    }
}
