package com.galbevio.http

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest

/**
 * One request on the [HttpServer] and the channel context to answer it on.
 *
 * @property ctx the Netty context of the connection the request came in on
 * @property request the aggregated request; it is released after the handler returns
 */
class HttpRequestContext(val ctx: ChannelHandlerContext, val request: FullHttpRequest) {
    companion object {
        fun requestContext(ctx: ChannelHandlerContext, request: FullHttpRequest) = HttpRequestContext(ctx, request)

        fun ctx(ctxAndRequest: Pair<ChannelHandlerContext, FullHttpRequest>) =
            requestContext(ctxAndRequest.first, ctxAndRequest.second)
    }
}
