/*
 * Sends HTTP requests through Apache HttpClient 5's async client. Each verb method builds a
 * SimpleHttpRequest and suspends in send. send puts an HttpChannelRequest on an unbounded channel
 * and waits for one reply on its own capacity-1 channel. start launches a loop coroutine that
 * reads the channel and starts a child per request. Each child blocks on the client future in
 * serve and sends back success or failure. A request sent before start waits on the channel until
 * start launches the loop.
 */
package com.galbevio.http

import com.galbevio.ssl.SSLContextFactory
import java.io.File
import java.io.InputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder
import org.apache.hc.client5.http.async.methods.SimpleRequestProducer
import org.apache.hc.client5.http.async.methods.SimpleResponseConsumer
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.impl.async.HttpAsyncClients
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpResponse
import org.apache.hc.core5.http.Message
import org.apache.hc.core5.http.Method
import org.apache.hc.core5.http.nio.entity.AsyncEntityProducers
import org.apache.hc.core5.http.nio.support.BasicRequestProducer
import org.apache.hc.core5.http.nio.support.BasicResponseConsumer
import org.apache.hc.core5.http.nio.support.classic.AbstractClassicEntityConsumer
import org.apache.hc.core5.io.CloseMode

/**
 * [HttpClient] on Apache HttpClient 5's async client. The suspend methods send each request to a coroutine that
 * serves a [Channel] of [HttpChannelRequest] between [start] and [stop].
 *
 * @param config the User-Agent and the TLS trust to use
 */
class DefaultHttpClient(override val config: HttpClientConfig = HttpClientConfig()) : HttpClient {
    /**
     * A TLS strategy is set only when getSSLContext returns a context. Otherwise the connection
     * manager keeps its builder's default TLS setup.
     */
    private val client = HttpAsyncClients.custom()
        .setConnectionManager(
            PoolingAsyncClientConnectionManagerBuilder.create().apply {
                SSLContextFactory.getSSLContext(config.isInSecure, config.caCertPath)?.let {
                    setTlsStrategy(ClientTlsStrategyBuilder.create().setSslContext(it).buildAsync())
                }
            }.build()
        )
        .setKeepAliveStrategy(MaxIdleKeepAliveStrategy())
        .build()
    /**
     * UNLIMITED capacity means requests.send never suspends the caller.
     */
    private val requests = Channel<HttpChannelRequest>(Channel.UNLIMITED)
    /**
     * With SupervisorJob, one failing child does not cancel the loop or other requests. The IO
     * dispatcher suits serve, which blocks on Future.get.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun start() {
        client.start()
        scope.launch {
            for (channelRequest in requests) {
                // Each request gets its own child coroutine, so a slow response does not delay the
                // ones queued after it. The loop ends when scope is cancelled.
                launch { channelRequest.responseChannel.send(serve(channelRequest)) }
            }
        }
    }

    override fun stop() {
        client.close(CloseMode.GRACEFUL)
        scope.cancel()
    }

    /**
     * A file takes precedence over streamResponse, and streamResponse over a buffered response. If
     * both are set, the file upload path is used.
     */
    private fun serve(channelRequest: HttpChannelRequest): HttpChannelResponse = try {
        when {
            channelRequest.file != null ->
                HttpChannelResponse.success(requestFutureFile(channelRequest.request, channelRequest.file).get())
            channelRequest.streamResponse -> HttpChannelResponse.success(requestFutureStream(channelRequest.request).get())
            else -> HttpChannelResponse.success(requestFuture(channelRequest.request).get())
        }
    } catch (e: Exception) {
        // Unwraps ExecutionException to its cause when that cause is an Exception, so a refused
        // connection surfaces as ConnectException. Any other exception is kept as it is.
        HttpChannelResponse.failure((e as? ExecutionException)?.cause as? Exception ?: e)
    }

    private suspend fun send(request: SimpleHttpRequest, streamResponse: Boolean = false, file: File? = null): HttpChannelResponse {
        // Capacity 1 holds the single reply, so serve's send does not wait for the caller to
        // receive.
        val responseChannel = Channel<HttpChannelResponse>(1)
        requests.send(HttpChannelRequest(request, responseChannel, streamResponse, file))
        val response = responseChannel.receive()
        // A failure from serve is rethrown in the caller's coroutine instead of being returned.
        response.exception?.let { throw it }
        return response
    }

    override suspend fun get(url: String, config: RequestConfig.Builder.() -> Unit, builder: SimpleRequestBuilder.() -> Unit) =
        send(createRequest(url, Method.GET, builder, config)).response

    /**
     * streamResponse = true routes this through requestFutureStream, so the body arrives as an
     * InputStream.
     */
    override suspend fun getStream(url: String, config: RequestConfig.Builder.() -> Unit, builder: SimpleRequestBuilder.() -> Unit) =
        send(createRequest(url, Method.GET, builder, config), streamResponse = true).streamResponse

    override suspend fun post(url: String, config: RequestConfig.Builder.() -> Unit, builder: SimpleRequestBuilder.() -> Unit) =
        send(createRequest(url, Method.POST, builder, config)).response

    override suspend fun put(url: String, config: RequestConfig.Builder.() -> Unit, builder: SimpleRequestBuilder.() -> Unit) =
        send(createRequest(url, Method.PUT, builder, config)).response

    override suspend fun patch(url: String, config: RequestConfig.Builder.() -> Unit, builder: SimpleRequestBuilder.() -> Unit) =
        send(createRequest(url, Method.PATCH, builder, config)).response

    override suspend fun delete(url: String, config: RequestConfig.Builder.() -> Unit, builder: SimpleRequestBuilder.() -> Unit) =
        send(createRequest(url, Method.DELETE, builder, config)).response

    /**
     * Passing file makes serve use requestFutureFile, which sends the file as the request body.
     */
    override suspend fun putFile(
        url: String,
        file: File,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ) = send(createRequest(url, Method.PUT, builder, config), file = file).response

    override fun requestFuture(request: SimpleHttpRequest): Future<SimpleHttpResponse> =
        client.execute(request, NoopResponseCallback.create())

    /**
     * The future completes once consumeData hands over the stream, before the whole body has
     * arrived. The caller must read the stream to the end and close it.
     */
    override fun requestFutureStream(request: SimpleHttpRequest): Future<Message<HttpResponse, InputStream>> =
        client.execute(
            SimpleRequestProducer.create(request),
            BasicResponseConsumer(object : AbstractClassicEntityConsumer<InputStream>(STREAM_BUFFER_SIZE, Dispatchers.IO.asExecutor()) {
                // Hands the stream on at once; the body keeps arriving while the caller reads it.
                override fun consumeData(contentType: ContentType?, inputStream: InputStream) = inputStream
            }),
            NoopResponseCallback.create()
        )

    /**
     * The file goes out as application/octet-stream, and SimpleResponseConsumer buffers the whole
     * response in memory.
     */
    override fun requestFutureFile(request: SimpleHttpRequest, file: File): Future<SimpleHttpResponse> =
        client.execute(
            BasicRequestProducer(request, AsyncEntityProducers.create(file, ContentType.APPLICATION_OCTET_STREAM)),
            SimpleResponseConsumer.create(),
            NoopResponseCallback.create()
        )

    private companion object {
        // 64 * 1024 = 65,536 bytes of buffer for the streamed response body.
        const val STREAM_BUFFER_SIZE = 64 * 1024
    }
}
