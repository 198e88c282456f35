/*
 * Supplies the router's handlers, or an empty list when the router is null.
 */
package com.galbevio.http

import io.netty.channel.ChannelHandler

internal class RouterHandlers(private val router: Router?) : () -> List<ChannelHandler> {
    override fun invoke(): List<ChannelHandler> {
        return router?.handlers() ?: emptyList()
    }
}
