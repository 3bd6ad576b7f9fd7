/*
 * Wraps a typed API outcome in one of four states, with factories that fill only the fields each
 * state uses.
 */
package com.torvetia.odm.companion.model.api

import com.torvetia.odm.companion.model.api.echo.ApiCall

data class APIResult<T>(val status: Status, val data: T?, val error: APIError?, val message: String?, val metaData: ApiCall?) {
    companion object {
        fun <T> success(message: String, data: T?, metaData: ApiCall?): APIResult<T> = APIResult(Status.SUCCESS, data, null, message, metaData)
        /**
         * Error results never carry data.
         */
        fun <T> error(message: String, error: APIError?, metaData: ApiCall?): APIResult<T> = APIResult(Status.ERROR, null, error, message, metaData)
        /**
         * Loading and init take optional data but no error, message or metadata.
         */
        fun <T> loading(data: T? = null): APIResult<T> = APIResult(Status.LOADING, data, null, null, null)
        fun <T> init(data: T? = null): APIResult<T> = APIResult(Status.INIT, data, null, null, null)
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
