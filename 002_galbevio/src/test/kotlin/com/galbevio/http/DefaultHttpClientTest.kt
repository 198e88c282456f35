/*
 * Runs DefaultHttpClient against real HttpServer instances on 127.0.0.1. Each server and client
 * registers its stop in stops, and @AfterEach runs those even when an assertion fails. Tests cover
 * each verb through an echo route, a streamed download, a file upload, a refused connection and
 * HTTPS trust. A shared 300,000-byte random payload checks that large bodies survive intact.
 */
package com.galbevio.http

import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import javax.net.ssl.SSLException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.apache.hc.core5.http.ContentType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DefaultHttpClientTest {
    private val certificates = "../001_galbevio/src/test/resources"
    /**
     * 300,000 bytes, well above the client's 65,536-byte stream buffer.
     */
    private val payload = Random.nextBytes(300_000)
    private val stops = mutableListOf<() -> Unit>()

    @AfterEach
    fun stopAll() = stops.forEach { it() }

    private fun server(sslConfig: ServerSSLConfig? = null): String {
        // Replies with method, User-Agent, X-Test and body joined by spaces, for example "PUT
        // tester header body".
        val echo: (HttpRequestContext) -> Unit = {
            val request = it.request
            val body = request.content().toString(Charsets.UTF_8)
            HttpServer.okWithContent(it, "${request.method()} ${request.headers()["User-Agent"]} ${request.headers()["X-Test"]} $body")
        }
        val server = HttpServer.webApp(HttpServerConfig(host = "127.0.0.1", sslConfig = sslConfig)) {
            get("/get", echo)
            post("/post", echo)
            put("/put", echo)
            patch("/patch", echo)
            delete("/delete", echo)
            get("/big") { HttpServer.okWithContent(it, payload, "application/octet-stream") }
            put("/file") {
                // Copies the aggregated request body out of its ByteBuf so it can be echoed back
                // as a byte array.
                val bytes = ByteArray(it.request.content().readableBytes()).also { bytes -> it.request.content().readBytes(bytes) }
                HttpServer.okWithContent(it, bytes, "application/octet-stream")
            }
        }.start()
        // Stopping the server is deferred to stopAll, so it runs after every test.
        stops += server::stop
        return "${if (sslConfig == null) "http" else "https"}://127.0.0.1:${server.port}"
    }

    private fun client(config: HttpClientConfig = HttpClientConfig(userAgent = "tester")) =
        DefaultHttpClient(config).also { it.start(); stops += it::stop }

    @Test
    fun `each verb reaches the server with its method, User-Agent, headers and body`() = runBlocking {
        val base = server()
        val client = client()
        // Bound function references share the signature (url, config lambda, builder lambda), so
        // one loop can call every verb.
        val verbs = mapOf("GET" to client::get, "POST" to client::post, "PUT" to client::put, "PATCH" to client::patch, "DELETE" to client::delete)
        for ((method, call) in verbs) {
            val response = call("$base/${method.lowercase()}", {}) {
                addHeader("X-Test", "header")
                setBody("body", ContentType.TEXT_PLAIN)
            }!!
            assertEquals(200, response.code)
            assertEquals("$method tester header body", response.bodyText)
        }
    }

    @Test
    fun `getStream reads the whole body from the stream`() = runBlocking {
        // use closes the stream after readBytes has drained it to the end.
        val response = client().getStream("${server()}/big", {}) {}!!
        assertEquals(200, response.head.code)
        assertArrayEquals(payload, response.body.use { it.readBytes() })
    }

    @Test
    fun `putFile sends the file byte for byte`() = runBlocking {
        val file = File.createTempFile("upload", ".bin").apply { deleteOnExit(); writeBytes(payload) }
        val response = client().putFile("${server()}/file", file, {}) {}!!
        assertEquals(200, response.code)
        assertArrayEquals(payload, response.bodyBytes)
    }

    @Test
    fun `a refused connection surfaces as the exception`() {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused. The ConnectException shows that serve unwraps
        // ExecutionException.
        val port = ServerSocket(0).use { it.localPort }
        assertThrows<ConnectException> { runBlocking { client().get("http://127.0.0.1:$port/", {}) {} } }
    }

    @Test
    fun `https is refused by default and accepted through caCertPath or isInSecure`() = runBlocking {
        // A lambda, so each call opens fresh key and certificate streams.
        val keys = { ServerSSLConfig(File("$certificates/localhost.key").inputStream(), File("$certificates/localhost.crt").inputStream()) }
        val base = server(keys())
        // A client with default trust must fail the TLS handshake against the server's
        // certificate.
        assertThrows<SSLException> { runBlocking { client(HttpClientConfig()).get("$base/get", {}) {} } }
        assertEquals(200, client(HttpClientConfig(caCertPath = "$certificates/localhost.crt")).get("$base/get", {}) {}!!.code)
        assertEquals(200, client(HttpClientConfig(isInSecure = true)).get("$base/get", {}) {}!!.code)
    }
}
