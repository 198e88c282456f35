/*
 * A trust manager that accepts any chain made of exactly one certificate, for both client and
 * server checks, and rejects every other chain.
 */
package com.galbevio.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class SelfSignedTrustManager : X509TrustManager {

    companion object {
        private val logger: Logger = LogManager.getLogger(javaClass)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A null chain gives a null size, which is not equal to 1, so it is rejected just like a
        // chain with two or more certificates.
        if (chain?.size != 1) {
            throw CertificateException("This certificate chain is not a trusted self signed certificate")
        }
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        if (chain?.size != 1) {
            throw CertificateException("This certificate chain is not a trusted self signed certificate")
        }
    }

    /**
     * No issuers are advertised, so when this manager is wrapped in HawkTrustManager it adds
     * nothing to the combined issuer list.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }
}
