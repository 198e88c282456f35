package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Stateless singleton, so one shared instance serves every empty response.
 */
internal object EmptyResponseHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        /* NOOP callback, adds no headers to the empty response */
    }
}
