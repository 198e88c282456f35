package com.galbevio.http

import com.galbevio.ssl.SSLContextFactory
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.net.ssl.SSLHandshakeException
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.protocol.HttpClientContext
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.util.TimeValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HttpServerTest {
    private val resources = "src/test/resources"

    /**
     * /hello is routed for both GET and POST with different replies, /echo only for POST, and
     * /boom throws. start() runs here, so every caller can read port at once.
     */
    private fun server(sslConfig: ServerSSLConfig? = null) =
        HttpServer.webApp(HttpServerConfig(host = "127.0.0.1", sslConfig = sslConfig)) {
            get("/hello") { HttpServer.okWithContent(it, "hi") { headers -> headers.set("X-Test", "yes") } }
            post("/echo") { HttpServer.okWithContent(it, it.request.content().toString(Charsets.UTF_8)) }
            get("/boom") { throw IllegalStateException("boom") }
            post("/hello") { HttpServer.okWithContent(it, "posted") }
        }.start()

    private fun send(client: HttpClient, request: HttpRequest.Builder) =
        client.send(request.build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun `routes answer with the handler, 404, 405 and 500`() {
        val server = server()
        val base = "http://127.0.0.1:${server.port}"
        val client = HttpClient.newHttpClient()
        try {
            // The test expects the ?x=1 query string not to affect route matching, and the header
            // hook's X-Test to reach the client.
            val hello = send(client, HttpRequest.newBuilder(URI("$base/hello?x=1")))
            assertEquals(200 to "hi", hello.statusCode() to hello.body())
            assertEquals("yes", hello.headers().firstValue("X-Test").get())
            val echo = send(client, HttpRequest.newBuilder(URI("$base/echo")).POST(HttpRequest.BodyPublishers.ofString("ping")))
            assertEquals(200 to "ping", echo.statusCode() to echo.body())
            // An unknown path gives 404, while a GET to /echo, known only for POST, gives 405.
            assertEquals(404, send(client, HttpRequest.newBuilder(URI("$base/nothing"))).statusCode())
            assertEquals(405, send(client, HttpRequest.newBuilder(URI("$base/echo"))).statusCode())
            // Same path as the GET above, but the method selects the POST handler.
            val posted = send(client, HttpRequest.newBuilder(URI("$base/hello")).POST(HttpRequest.BodyPublishers.ofString("")))
            assertEquals(200 to "posted", posted.statusCode() to posted.body())
            // After the handler's exception turns into a 500, the next /hello must still get 200,
            // showing the server keeps serving.
            assertEquals(500, send(client, HttpRequest.newBuilder(URI("$base/boom"))).statusCode())
            assertEquals(200, send(client, HttpRequest.newBuilder(URI("$base/hello"))).statusCode())
        } finally {
            server.stop()
        }
    }

    @Test
    fun `https is trusted through caCertPath and refused by the default trust`() {
        // The key and certificate streams are read from the test resources. The client trusts the
        // same localhost.crt.
        val server = server(ServerSSLConfig(File("$resources/localhost.key").inputStream(), File("$resources/localhost.crt").inputStream()))
        val request = HttpRequest.newBuilder(URI("https://127.0.0.1:${server.port}/hello"))
        try {
            val sslContext = SSLContextFactory.getSSLContext(caCertPath = "$resources/localhost.crt")
            val trusted = send(HttpClient.newBuilder().sslContext(sslContext).build(), request)
            assertEquals(200 to "hi", trusted.statusCode() to trusted.body())
            // The default JDK trust store rejects this certificate during the handshake.
            assertThrows<SSLHandshakeException> { send(HttpClient.newHttpClient(), request) }
            // An insecure context is expected to accept the server's certificate without trusting
            // it explicitly.
            val insecure = SSLContextFactory.getSSLContext(isInSecure = true, caCertPath = "")
            assertEquals(200, send(HttpClient.newBuilder().sslContext(insecure).build(), request).statusCode())
        } finally {
            server.stop()
        }
    }

    @Test
    fun `ResponseStatusException tells the status and the body`() {
        val response = SimpleHttpResponse(502).apply { setBody("upstream down", ContentType.TEXT_PLAIN) }
        // The expected text for a 502 with a body. With no body, the message ends in a space after
        // the reason phrase.
        assertEquals("Bad response status: null 502 Bad Gateway upstream down", ResponseStatusException(response).message)
        assertEquals("Bad response status: null 404 Not Found ", ResponseStatusException(SimpleHttpResponse(404)).message)
    }

    @Test
    fun `MaxIdleKeepAliveStrategy replaces only a zero keep-alive`() {
        // timeout=0 is replaced by the 1234 ms given here, while timeout=5 stays 5 seconds.
        val strategy = MaxIdleKeepAliveStrategy(1234L)
        val zero = SimpleHttpResponse(200).apply { addHeader("Keep-Alive", "timeout=0") }
        val positive = SimpleHttpResponse(200).apply { addHeader("Keep-Alive", "timeout=5") }
        assertEquals(TimeValue.ofMilliseconds(1234L), strategy.getKeepAliveDuration(zero, HttpClientContext.create()))
        assertEquals(TimeValue.ofSeconds(5L), strategy.getKeepAliveDuration(positive, HttpClientContext.create()))
    }
}
