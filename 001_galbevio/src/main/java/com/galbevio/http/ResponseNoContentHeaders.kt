package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

/**
 * Stateless singleton; the headers it receives are never modified.
 */
internal object ResponseNoContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        //No extra headers, this is a noop
    }
}
