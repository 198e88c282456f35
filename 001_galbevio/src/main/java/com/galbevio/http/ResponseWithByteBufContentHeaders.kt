/*
 * Stateless header callback that leaves the given headers exactly as they were.
 */
package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

internal object ResponseWithByteBufContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        //No extra headers. Noop
    }
}
