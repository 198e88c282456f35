/*
 * Builds a TLSv1.2 SSLContext whose single trust manager is a HawkTrustManager over the managers
 * that CustomTrustManagerHelper produces for the given CA path and insecure flag.
 */
package com.galbevio.ssl

import javax.net.ssl.SSLContext

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class SSLContextFactory {

    companion object {
        private val logger: Logger = LogManager.getLogger(javaClass)

        fun getSSLContext(isInSecure: Boolean = false, caCertPath: String? = null): SSLContext? {
            // early return if security is enabled and there is no need to create a SSLContext
            if (!isInSecure && caCertPath.isNullOrEmpty()) {
                return null
            }

            val sslContext = SSLContext.getInstance("TLSv1.2")
            // An empty path is passed as null, which matches how the early-return check treats it.
            val customTrustManagerHelper = CustomTrustManagerHelper(caCertPath?.ifEmpty { null }, isInSecure)
            customTrustManagerHelper.buildTrustManagers()
            val trustManager = HawkTrustManager(customTrustManagerHelper.trustManagers)

            // With null key managers and a null random source, the installed providers supply
            // their defaults.
            sslContext.init(null, arrayOf(trustManager), null)
            return sslContext
        }
    }
}
