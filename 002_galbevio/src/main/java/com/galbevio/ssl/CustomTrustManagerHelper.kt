/*
 * Assembles a list of X.509 trust managers: the JVM default manager, optionally a manager that
 * trusts only the certificates in the file at path, and optionally a SelfSignedTrustManager. Both
 * lazy managers come from one shared TrustManagerFactory, which is re-initialized for each of
 * them. The list stays empty until buildTrustManagers is called.
 */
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

class CustomTrustManagerHelper(
    private val path: String? = null,
    private val isSelfSignedAllowed: Boolean = false,
    private val defaultTrustManagerFactory: TrustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
) {
    private val mutableTrustManagers: MutableList<X509TrustManager> = mutableListOf()
    /**
     * A read-only view of the backing list, so it also shows entries that later builds add.
     */
    val trustManagers: List<X509TrustManager> get() = mutableTrustManagers

    /**
     * Reads the factory's managers right after its own init, so it keeps the file-based manager
     * even though the default manager shares the same factory; it is null when path is null.
     */
    private val customTrustManager: X509TrustManager? by lazy {
        path?.let {
            defaultTrustManagerFactory.init(createKeyStore(it))
            getX509Manager(defaultTrustManagerFactory.trustManagers)
        }
    }

    private val defaultTrustManager: X509TrustManager? by lazy {
        defaultTrustManagerFactory.init(null as KeyStore?)
        getX509Manager(defaultTrustManagerFactory.trustManagers)
    }

    /**
     * Appends on every call, so a second call duplicates entries; the order is default, then
     * custom, then self-signed.
     */
    fun buildTrustManagers() {
        if (defaultTrustManager != null) {
            mutableTrustManagers.add(defaultTrustManager as X509TrustManager)
        }
        if (customTrustManager != null) {
            mutableTrustManagers.add(customTrustManager as X509TrustManager)
        }
        if (isSelfSignedAllowed) {
            mutableTrustManagers.add(SelfSignedTrustManager())
        }
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(this::class.java)

        fun createCertificates(path: String): Collection<X509Certificate> {
            return CertificateFactory.getInstance("X.509").generateCertificates(
                ByteArrayInputStream(
                    File(path).readBytes()
                )
            ) as Collection<X509Certificate>
        }

        fun createKeyStore(path: String): KeyStore {
            logger.debug("Creating key store")

            // load(null) initializes an empty store, which must happen before setCertificateEntry;
            // each certificate then gets a random UUID alias so that none overwrites another.
            return KeyStore.getInstance(KeyStore.getDefaultType())
                .apply { load(null) }
                .apply {
                    createCertificates(path)
                        .forEach { cert ->
                            setCertificateEntry(UUID.randomUUID().toString(), cert)
                        }
                }
        }

        /**
         * Returns null when the array holds no X509TrustManager.
         */
        fun getX509Manager(trustManagers: Array<TrustManager>): X509TrustManager? {
            return trustManagers.filterIsInstance<X509TrustManager>()
                .firstOrNull()
        }
    }
}
