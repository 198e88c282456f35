package com.galbevio.http

import io.netty.channel.ChannelHandler

/**
 * Configuration for [HttpServer]
 *
 * @param port where to listen to. Defaults to 0.
 * @param host or IP to bind to. Defaults to "localhost".
 * @param sslConfig TLS configuration. Defaults to null.
 * @param handlers to handle requests. Defaults to none i.e. no handlers.
 */
data class HttpServerConfig(
    val port: Int = 0,
    val host: String = "localhost",
    val sslConfig: ServerSSLConfig? = null,
    val handlers: () -> List<ChannelHandler> = { emptyList() },
)
