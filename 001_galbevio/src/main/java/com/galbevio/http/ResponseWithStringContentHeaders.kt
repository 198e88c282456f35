/*
 * Singleton header callback whose invoke adds nothing and leaves headers unchanged.
 */
package com.galbevio.http

import io.netty.handler.codec.http.HttpHeaders

internal object ResponseWithStringContentHeaders : (HttpHeaders) -> Unit {
    override fun invoke(headers: HttpHeaders) {
        //No extra headers. Noop
    }
}
