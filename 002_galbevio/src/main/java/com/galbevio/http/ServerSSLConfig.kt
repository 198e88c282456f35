/*
 * Carries a key file and a certificate file, each as an InputStream.
 */
package com.galbevio.http

import java.io.InputStream

data class ServerSSLConfig(val keyfile: InputStream, val certificateFile: InputStream)
