/*
 * Wraps the outcome of a database call as a status plus either data or a DBError. The companion
 * factories build each state, so callers never set the three fields by hand.
 */
package com.torvetia.odm.companion.model.db

/**
 * Because T is declared out, a DBResult<String> can be used where a DBResult<Any> is expected.
 */
data class DBResult<out T>(val status: Status, val data: T?, val error: DBError?) {

    override fun toString(): String {
        return "Result(status=$status, data=$data, error=$error)"
    }

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING,
        INIT
    }

    companion object {
        fun <T> success(data: T?): DBResult<T> {
            return DBResult(Status.SUCCESS, data, null)
        }

        fun <T> error(message: String, error: DBError?): DBResult<T> {
            return DBResult(Status.ERROR, null, error)
        }

        fun <T> loading(data: T? = null):  DBResult<T> {
            return DBResult(Status.LOADING, data, null)
        }

        fun <T> init(data: T? = null):  DBResult<T> {
            return DBResult(Status.INIT, data, null)
        }
    }
}
