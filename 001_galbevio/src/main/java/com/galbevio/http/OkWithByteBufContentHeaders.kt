package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Headers pass through unchanged; a single stateless instance serves all calls.
 */
internal object OkWithByteBufContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        /* NOOP callback, adds no headers */
    }
}
