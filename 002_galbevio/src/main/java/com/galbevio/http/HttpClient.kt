/*
 * Declares a client contract whose suspending verbs each take a URL and two builder lambdas, one
 * for RequestConfig and one for the request, and return a nullable buffered or streamed response.
 * The Future-returning methods instead accept a request that is already built. The only concrete
 * member is the createRequest default, which turns a URL, a method and the two lambdas into a
 * request stamped with the configured user agent.
 */
package com.galbevio.http

import java.io.File
import java.io.InputStream
import java.util.concurrent.Future
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.core5.http.HttpResponse
import org.apache.hc.core5.http.Message
import org.apache.hc.core5.http.Method

interface HttpClient {
    val config: HttpClientConfig

    suspend fun get(
        url: String,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): SimpleHttpResponse?

    suspend fun getStream(
        url: String,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): Message<HttpResponse, InputStream>?

    suspend fun post(
        url: String,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): SimpleHttpResponse?

    suspend fun put(
        url: String,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): SimpleHttpResponse?

    suspend fun patch(
        url: String,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): SimpleHttpResponse?

    suspend fun delete(
        url: String,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): SimpleHttpResponse?

    suspend fun putFile(
        url: String,
        file: File,
        config: RequestConfig.Builder.() -> Unit,
        builder: SimpleRequestBuilder.() -> Unit
    ): SimpleHttpResponse?

    fun requestFuture(request: SimpleHttpRequest): Future<SimpleHttpResponse>

    fun requestFutureStream(request: SimpleHttpRequest): Future<Message<HttpResponse, InputStream>>

    fun requestFutureFile(request: SimpleHttpRequest, file: File): Future<SimpleHttpResponse>

    fun start()

    fun stop()

    /**
     * With every default left in place, the result is a plain GET that has an empty RequestConfig
     * and only the User-Agent header.
     */
    fun createRequest(
        url: String,
        method: Method = Method.GET,
        requestBuilder: SimpleRequestBuilder.() -> Unit = {},
        requestConfig: RequestConfig.Builder.() -> Unit = {}
    ): SimpleHttpRequest {
        val builder = SimpleRequestBuilder.create(method).setUri(url)
        val requestConfigBuilder = RequestConfig.custom()
        // The config lambda runs against a fresh RequestConfig builder, so any option it leaves
        // unset keeps the library default.
        requestConfig(requestConfigBuilder)

        // The user agent is read from the implementing client's config property.
        builder.addHeader("User-Agent", config.userAgent)
        builder.setRequestConfig(requestConfigBuilder.build())

        // This lambda runs last, so anything it sets, including the URI, headers or request
        // config, takes precedence over the values set above.
        requestBuilder(builder)
        return builder.build()
    }
}
