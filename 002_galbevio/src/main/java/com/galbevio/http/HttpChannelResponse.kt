/*
 * Holds the outcome of one request as a buffered response, a streamed message or an exception.
 * Each companion factory fills exactly one of these three fields and leaves the other two null.
 */
package com.galbevio.http

import java.io.InputStream
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.core5.http.HttpResponse
import org.apache.hc.core5.http.Message

data class HttpChannelResponse(
    val response: SimpleHttpResponse?,
    val streamResponse: Message<HttpResponse, InputStream>?,
    val exception: Exception?
) {
    /**
     * Success needs no exception and at least one response, so an instance with all three fields
     * null counts as a failure.
     */
    fun isSuccess(): Boolean = exception == null && (response != null || streamResponse != null)

    companion object {
        fun success(response: Message<HttpResponse, InputStream>): HttpChannelResponse =
            HttpChannelResponse(null, response, null)

        fun success(response: SimpleHttpResponse): HttpChannelResponse =
            HttpChannelResponse(response, null, null)

        fun failure(exception: Exception): HttpChannelResponse =
            HttpChannelResponse(null, null, exception)
    }
}
