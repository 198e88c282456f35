package com.galbevio.http

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.core5.http.HttpResponse

/**
 * The body of a [SimpleHttpResponse] as text; empty for any other response or one without a body.
 */
fun bodyAsText(response: HttpResponse): String = (response as? SimpleHttpResponse)?.bodyText ?: ""
