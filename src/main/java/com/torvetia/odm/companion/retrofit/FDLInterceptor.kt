/*
 * Logs the URL and body size of each request before passing it down the chain, then times the call
 * and logs either success or the status code and message. The response is returned unchanged and
 * its body is not read.
 */
package com.torvetia.odm.companion.retrofit

import java.io.IOException

import nielsen.metersdk.fdl.FDL

import okhttp3.Interceptor
import okhttp3.Response

class FDLInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        // nanoTime is monotonic, so the difference divided by 1e6 gives milliseconds, for example
        // 12,345,678 ns is logged as 12.3ms.
        val startTime = System.nanoTime()

        val message = String.format(
            "API Request %s with %d-byte body",
            request.url,
            request.body?.contentLength() ?: 0L
        )
        FDL.d("CustomInterceptor", message)

        val response = chain.proceed(request)

        val endTime = System.nanoTime()

        val message1 = String.format(
            "API Response for %s in %.1fms%n%s", response.request.url,
            (endTime - startTime) / 1e6,
            if (response.isSuccessful) "Success" else "Response Code:" + response.code + ", Message: " + response.message
        )
        FDL.d("Interceptor Response", message1)

        return response
    }

}
