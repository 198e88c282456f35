package com.galbevio.http

/**
 * Configuration for [HttpClient]
 *
 * @param userAgent sent as the User-Agent header of every request. Defaults to "HttpClient".
 * @param isInSecure accept any self-signed server certificate. Defaults to false.
 * @param caCertPath path of a PEM certificate file to trust beside the JVM's defaults. Defaults to null.
 */
data class HttpClientConfig(
    val userAgent: String = "HttpClient",
    val isInSecure: Boolean = false,
    val caCertPath: String? = null,
)
