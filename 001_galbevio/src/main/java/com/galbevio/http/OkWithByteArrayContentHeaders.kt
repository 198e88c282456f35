package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Adds nothing to the headers; safe to share since it holds no state.
 */
internal object OkWithByteArrayContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        /* NOOP callback, adds no headers */
    }
}
