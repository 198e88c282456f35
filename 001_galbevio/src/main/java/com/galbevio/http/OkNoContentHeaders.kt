package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Stateless singleton; invoking it leaves the given headers untouched.
 */
internal object OkNoContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        /* NOOP callback, adds no headers */
    }
}
