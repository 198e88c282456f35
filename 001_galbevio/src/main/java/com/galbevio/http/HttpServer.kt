/*
 * Serves HTTP over Netty. start builds an optional TLS context, binds a ServerBootstrap whose
 * per-connection pipeline ends in the configured handlers, and passes the bound channel to a
 * background thread. Every response helper in the companion ends in respond. respond builds a full
 * response with Content-Length, keep-alive and the caller's header hook, writes it, and closes the
 * connection when keep-alive is off. The String, ByteArray and InputStream overloads turn their
 * bodies into a ByteBuf before reaching respond. stop checks the lateinit channel, so it may run
 * before start.
 */
package com.galbevio.http

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.ssl.SslContextBuilder
import java.io.InputStream
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.apache.hc.core5.net.URIBuilder
import org.slf4j.LoggerFactory

/**
 * A Netty HTTP(S) server. Each connection's pipeline holds, in order, an SSL handler when
 * [HttpServerConfig.sslConfig] is set, the HTTP codec, an aggregator to [FullHttpRequest], the handlers from
 * [HttpServerConfig.handlers] and a [NotFoundHandler].
 *
 * @param config where to listen and how to handle requests
 */
class HttpServer(private val config: HttpServerConfig) {
    /**
     * The single-loop boss group accepts connections. The worker group, with Netty's default
     * thread count, serves the I/O of the accepted connections.
     */
    private val bossGroup = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
    private val workerGroup = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
    /**
     * Set only by start, so reading port before start throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: Channel

    /**
     * The port the server is bound to, once started.
     */
    val port: Int
        get() = (channel.localAddress() as InetSocketAddress).port

    /**
     * Binds the server; it stops when its channel closes.
     */
    fun start(): HttpServer {
        // Built once per start and shared by every connection, with each pipeline getting its own
        // handler from newHandler. A null sslConfig leaves this null, so no SSL handler is added
        // and the server speaks plain HTTP.
        val sslContext = config.sslConfig?.let { SslContextBuilder.forServer(it.certificateFile, it.keyfile).build() }
        channel = ServerBootstrap()
            .group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                // Runs once for each accepted connection, so config.handlers() is asked again for
                // every new pipeline.
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().apply {
                        sslContext?.let { addLast(it.newHandler(ch.alloc())) }
                        // The aggregator joins each request into one FullHttpRequest of at most
                        // MAX_CONTENT_LENGTH body bytes, so the handlers after it only ever see
                        // whole requests.
                        addLast(HttpServerCodec(), HttpObjectAggregator(MAX_CONTENT_LENGTH))
                        config.handlers().forEach { addLast(it) }
                        addLast(NotFoundHandler())
                    }
                }
            })
            .bind(config.host, config.port).sync().channel()
        // The thread name reads port, which needs channel assigned and bound by the sync() above,
        // so this line must come after the assignment.
        thread(name = "http-server-$port", block = AwaitCloseAndStop(channel, this))
        return this
    }

    /**
     * Closes the channel and shuts the event loops down; calling it again is harmless.
     */
    fun stop() {
        // The guard lets stop run before start, or after a failed bind, without throwing. The
        // event-loop groups are shut down either way.
        if (::channel.isInitialized) {
            channel.close()
        }
        bossGroup.shutdownGracefully()
        workerGroup.shutdownGracefully()
    }

    companion object {
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes, the aggregator's limit for one request body.
         */
        private const val MAX_CONTENT_LENGTH = 10 * 1024 * 1024
        private val logger = LoggerFactory.getLogger(HttpServer::class.java)

        /**
         * Builds a server whose handlers are the routes that [init] registers on a [Router].
         */
        fun webApp(config: HttpServerConfig = HttpServerConfig(), init: Router.() -> Unit = WebAppRouterInit) =
            HttpServer(config.copy(handlers = RouterHandlers(Router().apply(init))))

        /**
         * Parses the raw request URI, path plus query, so handlers can read query parameters. A
         * malformed URI makes the constructor throw URISyntaxException.
         */
        fun uriBuilder(request: FullHttpRequest) = URIBuilder(request.uri())

        /**
         * Answers with an empty body and no Content-Type, using the default EmptyResponseHeaders
         * hook.
         */
        fun notFound(context: HttpRequestContext) = emptyResponse(context, HttpResponseStatus.NOT_FOUND)

        fun methodNotAllowed(context: HttpRequestContext) =
            emptyResponse(context, HttpResponseStatus.METHOD_NOT_ALLOWED)

        /**
         * Logs [cause] and answers 500, closing the connection when [close] is set.
         */
        fun internalError(ctx: ChannelHandlerContext, cause: Throwable, request: FullHttpRequest, close: Boolean) {
            // Passing close through to respond forces keep-alive off. The 500 then carries
            // Connection: close, and the channel closes once it is written.
            logger.error("Error handling ${request.uri()}", cause)
            respond(ctx, request, HttpResponseStatus.INTERNAL_SERVER_ERROR, Unpooled.EMPTY_BUFFER, null, EmptyResponseHeaders, close)
        }

        /**
         * Sends 200 with an empty body and Content-Length 0.
         */
        fun okNoContent(context: HttpRequestContext, headers: (HttpHeaders) -> Unit = OkNoContentHeaders) =
            responseNoContent(context, HttpResponseStatus.OK, headers)

        /**
         * The String body is UTF-8 encoded by the String responseWithContent overload, with plain
         * text as the default type.
         */
        fun okWithContent(
            context: HttpRequestContext,
            content: String,
            contentType: String = "text/plain; charset=UTF-8",
            headers: (HttpHeaders) -> Unit = OkWithStringContentHeaders
        ) = responseWithContent(context, HttpResponseStatus.OK, content, contentType, headers)

        /**
         * Unpooled.wrappedBuffer wraps the array instead of copying it, so the array must not
         * change until the response is written.
         */
        fun okWithContent(
            context: HttpRequestContext,
            content: ByteArray,
            contentType: String,
            headers: (HttpHeaders) -> Unit = OkWithByteArrayContentHeaders
        ) = responseWithContent(context, HttpResponseStatus.OK, Unpooled.wrappedBuffer(content), contentType, headers)

        fun okWithContent(
            context: HttpRequestContext,
            content: ByteBuf,
            contentType: String,
            headers: (HttpHeaders) -> Unit = OkWithByteBufContentHeaders
        ) = responseWithContent(context, HttpResponseStatus.OK, content, contentType, headers)

        /**
         * Reads the whole stream into memory first. use closes the stream even if reading throws,
         * and the bytes then go through the ByteArray overload.
         */
        fun okWithContent(
            context: HttpRequestContext,
            content: InputStream,
            contentType: String,
            headers: (HttpHeaders) -> Unit = OkWithInputStreamContentHeaders
        ) = okWithContent(context, content.use { it.readBytes() }, contentType, headers)

        fun responseNoContent(
            context: HttpRequestContext,
            status: HttpResponseStatus,
            headers: (HttpHeaders) -> Unit = ResponseNoContentHeaders
        ) = emptyResponse(context, status, headers)

        /**
         * The buffer becomes the response body and is released with it once Netty writes it, so
         * callers must not reuse it afterwards.
         */
        fun responseWithContent(
            context: HttpRequestContext,
            status: HttpResponseStatus,
            content: ByteBuf,
            contentType: String,
            headers: (HttpHeaders) -> Unit = ResponseWithByteBufContentHeaders
        ) = respond(context.ctx, context.request, status, content, contentType, headers)

        /**
         * Content-Length counts encoded bytes, not characters: "hi" gives 2, while "é" gives 2
         * bytes for 1 character.
         */
        fun responseWithContent(
            context: HttpRequestContext,
            status: HttpResponseStatus,
            content: String,
            contentType: String = "text/plain; charset=UTF-8",
            headers: (HttpHeaders) -> Unit = ResponseWithStringContentHeaders
        ) = responseWithContent(context, status, Unpooled.copiedBuffer(content, Charsets.UTF_8), contentType, headers)

        /**
         * With EMPTY_BUFFER and a null content type, the response has no Content-Type and
         * Content-Length 0.
         */
        fun emptyResponse(
            context: HttpRequestContext,
            status: HttpResponseStatus,
            headers: (HttpHeaders) -> Unit = EmptyResponseHeaders
        ) = respond(context.ctx, context.request, status, Unpooled.EMPTY_BUFFER, null, headers)

        private fun respond(
            ctx: ChannelHandlerContext,
            request: FullHttpRequest,
            status: HttpResponseStatus,
            content: ByteBuf,
            contentType: String?,
            headers: (HttpHeaders) -> Unit,
            close: Boolean = false
        ) {
            // Echoes the request's protocol version, so an HTTP/1.0 client gets an HTTP/1.0 reply.
            val response = DefaultFullHttpResponse(request.protocolVersion(), status, content)
            contentType?.let { response.headers().set(HttpHeaderNames.CONTENT_TYPE, it) }
            // Content-Length is set before the headers hook runs, so a hook may override it,
            // Content-Type or Connection.
            HttpUtil.setContentLength(response, content.readableBytes().toLong())
            // close forces keep-alive off. Otherwise HttpUtil.isKeepAlive holds for HTTP/1.1
            // unless Connection: close is sent, and for HTTP/1.0 only with Connection: keep-alive.
            val keepAlive = !close && HttpUtil.isKeepAlive(request)
            HttpUtil.setKeepAlive(response, keepAlive)
            headers(response.headers())
            // When keep-alive is off, the CLOSE listener shuts the channel only after the write
            // completes, so the client still receives the response.
            val written = ctx.writeAndFlush(response)
            if (!keepAlive) {
                written.addListener(ChannelFutureListener.CLOSE)
            }
        }
    }
}
