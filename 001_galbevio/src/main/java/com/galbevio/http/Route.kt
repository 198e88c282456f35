package com.galbevio.http

import io.netty.handler.codec.http.HttpMethod

/**
 * A [Route] represents a path mapping on the [HttpServer] and its handler.
 *
 * @property path for the server to react to
 * @property method (GET, POST etc) for the server to react to
 * @property handler function to be called on the [HttpRequestContext]; responds 404 by default
 */
class Route {
    var path: String = "/"
    var method: HttpMethod = HttpMethod.GET
    /**
     * Without an assigned handler, a matched route still answers 404 rather than nothing.
     */
    var handler: HttpRequestContext.() -> Unit = { HttpServer.notFound(this) }
}
