package com.galbevio.example

import com.galbevio.http.DefaultHttpClient
import com.galbevio.http.HttpServer
import com.galbevio.http.HttpServerConfig
import kotlinx.coroutines.runBlocking
import org.apache.hc.core5.http.ContentType

/**
 * Starts a server with a GET and a POST route, calls both and an unknown path with the client, then stops both.
 */
fun main() = runBlocking {
    val server = HttpServer.webApp(HttpServerConfig(host = "127.0.0.1")) {
        get("/hello") { HttpServer.okWithContent(it, "Hello, world") }
        post("/echo") { HttpServer.okWithContent(it, it.request.content().toString(Charsets.UTF_8)) }
    }.start()
    val client = DefaultHttpClient().also { it.start() }
    val base = "http://127.0.0.1:${server.port}"
    try {
        listOf(
            "GET /hello" to client.get("$base/hello", {}) {},
            "POST /echo" to client.post("$base/echo", {}) { setBody("ping", ContentType.TEXT_PLAIN) },
            "GET /missing" to client.get("$base/missing", {}) {},
        ).forEach { (call, response) -> println("$call -> ${response?.code} ${response?.bodyText.orEmpty()}") }
    } finally {
        client.stop()
        server.stop()
    }
}
