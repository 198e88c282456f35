/*
 * Pairs an Apache async request with a channel typed for its HttpChannelResponse, plus a streaming
 * flag and an optional file.
 */
package com.galbevio.http

import java.io.File
import kotlinx.coroutines.channels.Channel
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest

data class HttpChannelRequest(
    val request: SimpleHttpRequest,
    val responseChannel: Channel<HttpChannelResponse>,
    val streamResponse: Boolean = false,
    val file: File? = null
)
