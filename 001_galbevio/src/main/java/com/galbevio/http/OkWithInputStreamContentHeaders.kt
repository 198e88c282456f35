package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Leaves the headers as given; holds no state, so one instance suffices.
 */
internal object OkWithInputStreamContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        /* NOOP callback, adds no headers */
    }
}
