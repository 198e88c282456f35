/*
 * Carries the server's key file and certificate file as input streams.
 */
package com.galbevio.http

import java.io.InputStream

data class ServerSSLConfig(
    val keyfile: InputStream,
    val certificateFile: InputStream
)
