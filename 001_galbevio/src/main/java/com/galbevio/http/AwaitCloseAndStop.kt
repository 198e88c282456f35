/*
 * Blocks until the channel closes, then stops the server, even when the wait throws.
 */
package com.galbevio.http

import io.netty.channel.Channel

internal class AwaitCloseAndStop(private val chan: Channel, private val server: HttpServer) : () -> Unit {
    override fun invoke() {
        try {
            chan.closeFuture().sync()
        } finally {
            server.stop()
        }
    }
}
