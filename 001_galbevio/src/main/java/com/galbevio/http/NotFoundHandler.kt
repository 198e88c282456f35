/*
 * Answers every full HTTP request that reaches it with 404, after logging its URI at debug level.
 */
package com.galbevio.http

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.FullHttpRequest
import org.slf4j.LoggerFactory

/**
 * Responds with 404 to every request that reaches it.
 *
 * @see [io.netty.channel.SimpleChannelInboundHandler]
 * @see [io.netty.channel.ChannelHandlerContext]
 * @see [io.netty.handler.codec.http.FullHttpRequest]
 */
class NotFoundHandler : SimpleChannelInboundHandler<FullHttpRequest>() {
    private val logger = LoggerFactory.getLogger(NotFoundHandler::class.java)

    /**
     * The base class releases the request once this returns, so do not keep a reference to it.
     */
    override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
        logger.debug("No handler found for ${request.uri()}, returning 404")
        // Wraps the context and request so the server's shared not-found helper writes the reply.
        HttpServer.notFound(HttpRequestContext.requestContext(ctx, request))
    }
}
