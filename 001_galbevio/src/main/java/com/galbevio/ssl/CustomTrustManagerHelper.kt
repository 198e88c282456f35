package com.galbevio.ssl

import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Builds X509 trust managers from the JVM defaults, an optional certificate file and optional
 * self-signed acceptance.
 */
class CustomTrustManagerHelper(
    private val path: String? = null,
    private val isSelfSignedAllowed: Boolean = false,
    private val defaultTrustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
) {

    private val trustManagerList: MutableList<X509TrustManager> = mutableListOf()
    val trustManagers: List<X509TrustManager>
        get() = trustManagerList

    /**
     * Managers are added in a fixed order: default, then custom, then self-signed. Each call
     * appends again, so calling twice lists every manager twice.
     */
    fun buildTrustManagers() {
        // The value is null when the factory yields no X509TrustManager, and a null is skipped.
        defaultTrustManager?.let { trustManagerList.add(it) }
        customTrustManager?.let { trustManagerList.add(it) }
        if (isSelfSignedAllowed) {
            trustManagerList.add(SelfSignedTrustManager())
        }
    }

    /**
     * Both lazy values re-initialise the same factory. Each one reads the trust managers right
     * after its own init, before the other can change it.
     */
    private val customTrustManager by lazy {
        // With no path, no custom manager is built.
        path?.let {
            createKeyStore(it).also {
                defaultTrustManagerFactory.init(it)
            }.let {
                defaultTrustManagerFactory.trustManagers
            }.let {
                getX509Manager(it)
            }
        }
    }

    private val defaultTrustManager by lazy {
        // The cast selects the KeyStore overload of init. A null KeyStore loads the JVM's default
        // trust store.
        defaultTrustManagerFactory.run { init(null as KeyStore?) }.run {
            defaultTrustManagerFactory.trustManagers
        }.let {
            getX509Manager(it)
        }
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(javaClass)

        /**
         * This creates a collection of X509 certificates in form of Collection<X509Certificate> given a certificate's
         * path
         * @param path The path of the certificate
         * @return The Collection<X509Certificate>>
         */
        fun createCertificates(path: String): Collection<X509Certificate> = CertificateFactory
            .getInstance("X.509")
            .run {
                // Every certificate in the file is read, so a file holding a chain yields several
                // certificates.
                generateCertificates(
                    ByteArrayInputStream(File(path).readBytes())
                )
            }
                as Collection<X509Certificate>

        /**
         * Creates a KeyStore object from a certificate path
         * @param path The path of the certificate
         * @return The KeyStore object
         */
        fun createKeyStore(path: String): KeyStore = logger.debug("Creating key store").let {
            KeyStore.getInstance(KeyStore.getDefaultType())
        }.apply {
            // A KeyStore must be loaded before entries can be set. Loading null makes it empty.
            load(null)
        }.apply {
            createCertificates(path).forEach {
                // A random alias is used for each certificate so that no entry overwrites another.
                setCertificateEntry(UUID.randomUUID().toString(), it)
            }
        }


        /**
         * function to filter out X509TrustManager implementations out of an array of TrustManager
         * objects
         *
         * @param trustManagers The array of TrustManager to filter out the instances of the X509TrustManager from
         * @return X509TrustManager or null
         */
        fun getX509Manager(trustManagers: Array<TrustManager>) =
            trustManagers.filterIsInstance<X509TrustManager>()
                .firstOrNull()
    }
}
