package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Leaves headers as they are; one shared instance, no state kept.
 */
internal object OkWithStringContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        /* NOOP callback, adds no headers */
    }
}
