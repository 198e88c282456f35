package com.galbevio.http

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.util.ReferenceCountUtil

/**
 * Auto-release is turned off, so this handler releases each request itself unless it passes the
 * request down the pipeline.
 */
class RouteHandler(
    val route: Route
) : SimpleChannelInboundHandler<FullHttpRequest>(false) {

    private var request: FullHttpRequest? = null
    private lateinit var ctx: ChannelHandlerContext

    private var release = true


    override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
        this.ctx = ctx
        // Each request starts out owned by this handler until it is passed on
        release = true
        try {
            handleRequest(request)
        } catch (e: Exception) {
            HttpServer.internalError(ctx, e, request, true)
        } finally {
            if (release) {
                ReferenceCountUtil.release(request)
            }
        }
        // An Error thrown above leaves the request for exceptionCaught; otherwise it is done with.
        this.request = null
    }


    private fun handleRequest(request: FullHttpRequest) {
        // The route path is a regular expression and must match the whole URI path. A prefix match
        // does not count.
        val pattern = Regex(route.path)
        val path = HttpServer.uriBuilder(request).path
        if (pattern.matches(path)) {
            if (request.method() == route.method) {
                this.request = request
                route.handler(HttpRequestContext.requestContext(ctx, request))
            } else if (ctx.pipeline().any { (_, handler) ->
                    handler is RouteHandler && handler.route.method == request.method() &&
                        Regex(handler.route.path).matches(path)
                }) {
                // Another route takes this path with the request's method, so it gets the request.
                release = false
                ctx.fireChannelRead(request)
            } else {
                HttpServer.methodNotAllowed(HttpRequestContext.ctx(ctx to request))
            }
        } else {
            // The next handler now owns the request, so releasing it here as well would free it
            // twice.
            release = false
            ctx.fireChannelRead(request)
        }

    }


    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        // With no request in hand, as on a connection reset, there is nothing to answer.
        request?.let { HttpServer.internalError(ctx, cause, it, true) } ?: ctx.close()
        request = null
    }

}
