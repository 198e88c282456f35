/*
 * Combines several X509TrustManager instances so that a certificate chain is accepted as soon as
 * any one of them accepts it. Each check asks the delegates in list order, returns on the first
 * success, and throws only after every delegate has thrown CertificateException. The accepted
 * issuers are the union of all the delegates' issuers.
 */
package com.galbevio.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class HawkTrustManager(private val trustManagers: List<X509TrustManager>) : X509TrustManager {
    companion object {
        private val logger: Logger = LogManager.getLogger(javaClass)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // An exception other than CertificateException is not caught, so it leaves the loop at
        // once and stops the search.
        for (trustManager in trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType)
                return
            } catch (ex: CertificateException) {
                // not trusted by this one, try the next trust manager
            }
        }
        // This line is also reached when the list is empty, so an empty composite rejects every
        // chain.
        throw CertificateException("None of the TrustManagers trust this certificate chain")
    }


    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        for (trustManager in trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType)
                return
            } catch (ex: CertificateException) {
                // not trusted by this one, try the next trust manager
            }
        }
        throw CertificateException("None of the TrustManagers trust this certificate chain")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
            trustManagers.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
}
