package com.galbevio.http

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest
import org.apache.hc.core5.http.HttpResponse

/**
 * Signals a bad response status. The message carries the request URI (when available), the status code,
 * the reason phrase and the response body.
 *
 * @param [response] raw [HttpResponse] with the bad status.
 * @param [request] the request which caused this exception, when available.
 */
class ResponseStatusException(
    response: HttpResponse,
    request: SimpleHttpRequest? = null
) : IllegalStateException(
    "Bad response status: ${request?.uri} ${response.code} ${response.reasonPhrase} ${bodyAsText(response)}"
)
