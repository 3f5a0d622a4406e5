/*
 * Builds JSSE SSLContext objects for the client and server roles from a TlsConfig. Each public
 * entry point first checks the store types: PEM-only setups are handed whole to PemParser, and
 * every other mix goes through createSSLContext. That method combines createKeyManagerFactory and
 * createTrustManagerFactory, and both of them load their stores through loadKeyStore. PEM stores
 * are built and unlocked with the same random password kept in the companion object, so the store
 * and the KeyManagerFactory agree on it. Failures are rethrown as plain Exceptions whose message
 * names the failing step.
 */
package com.aerospike.connect.tls

import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.config.KeyStoreConfig
import com.aerospike.connect.tls.config.KeyStoreType
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.pem.PemParser
import java.io.FileInputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import kotlin.random.asKotlinRandom

@Singleton
class TlsContextLoader @Inject constructor(
    private val pemParser: PemParser
) {

    @Throws(Exception::class)
    fun createClientSSLContext(
        tlsConfig: TlsConfig,
    ): SSLContext {
        // The first branch needs a PEM trust store and no key store, and the second needs both
        // stores to be PEM. Any mix falls through to the factories, for example a PEM trust store
        // with a PKCS12 key store, or no trust store at all.
        return if (tlsConfig.trustStore?.storeType == KeyStoreType.PEM
            && tlsConfig.keyStore == null) {
            // only a PEM trust store is configured
            val trustStore = tlsConfig.trustStore!!
            pemParser.createClientSSLContext(trustStore.storeFiles)
        } else if (tlsConfig.trustStore?.storeType == KeyStoreType.PEM
            && tlsConfig.keyStore?.storeType == KeyStoreType.PEM) {
            // we have a PEM cert/key and we need to create SslContext
            val trustStore = tlsConfig.trustStore!!
            val keyStore = tlsConfig.keyStore!!
            // The key password comes from storePasswordFile as read. It is null when no file is
            // configured.
            pemParser.createClientSSLContext(
                trustStore.storeFiles,
                keyStore.certChainFiles,
                keyStore.storeFile,
                keyStore.storePasswordFile?.let { readPassword(it) }
            )
        } else {
            // otherwise build it from key and trust manager factories
            createSSLContext(tlsConfig)
        }
    }

    @Throws(Exception::class)
    fun createServerSSLContext(
        tlsConfig: TlsConfig,
    ): SSLContext {
        // This mirrors the client logic with the roles swapped. A PEM key store paired with a
        // non-PEM trust store is built through the factories.
        return if (tlsConfig.keyStore?.storeType == KeyStoreType.PEM
            && tlsConfig.trustStore == null) {
            // only a PEM key store is configured
            val keyStore = tlsConfig.keyStore!!
            pemParser.createServerSSLContext(
                keyStore.certChainFiles,
                keyStore.storeFile,
                keyStore.storePasswordFile?.let { readPassword(it) }
            )
        } else if (tlsConfig.keyStore?.storeType == KeyStoreType.PEM
            && tlsConfig.trustStore?.storeType == KeyStoreType.PEM) {
            // we have a PEM cert/key and we need to create SslContext
            val trustStore = tlsConfig.trustStore!!
            val keyStore = tlsConfig.keyStore!!
            pemParser.createServerSSLContext(
                trustStore.storeFiles,
                keyStore.certChainFiles,
                keyStore.storeFile,
                keyStore.storePasswordFile?.let { readPassword(it) }
            )
        } else {
            // otherwise build it from key and trust manager factories
            createSSLContext(tlsConfig)
        }
    }

    internal fun createSSLContext(
        tlsConfig: TlsConfig,
    ): SSLContext {
        val keyStoreConfig = tlsConfig.keyStore
        val trustStoreConfig = tlsConfig.trustStore

        // The key managers stay null when no key store is configured, which suits a client that
        // presents no certificate.
        val keyManagers = keyStoreConfig?.let {
            try {
                createKeyManagerFactory(keyStoreConfig).keyManagerFactory.keyManagers
            } catch (e: Exception) {
                throw Exception("failed to create KeyManagerFactory: ${e.message}", e)
            }
        }

        // The trust managers are always built. A null trust store config still yields a factory,
        // which is initialised with a null KeyStore and so uses the JSSE default trust material.
        val trustManagers = try {
            createTrustManagerFactory(trustStoreConfig).trustManagers
        } catch (e: Exception) {
            throw Exception("failed to create TrustManagerFactory: ${e.message}", e)
        }

        val sslContext = SSLContext.getInstance("TLS")
        // A null SecureRandom makes SSLContext use its default random source.
        sslContext.init(keyManagers,
            trustManagers,
            null)
        return sslContext
    }

    @Throws(Exception::class)
    fun createTrustManagerFactory(
        trustStoreConfig: KeyStoreConfig?
    ): TrustManagerFactory {
        val trustManagerFactory = TrustManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm())
        // When trustStoreConfig is null, trustStore is also null, and init(null) below falls back
        // to the platform default trust store.
        val trustStore = trustStoreConfig?.let {
            try {
                loadKeyStore(it).keyStore
            } catch (e: Exception) {
                throw Exception("failed to load key store: ${e.message}", e)
            }
        }
        trustManagerFactory.init(trustStore)
        return trustManagerFactory
    }

    /**
     * This returns only the managers of the factory built above.
     */
    fun createTrustManager(trustStoreConfig: KeyStoreConfig?): Array<TrustManager> {
        return createTrustManagerFactory(trustStoreConfig).trustManagers
    }

    @Throws(Exception::class)
    fun createKeyManagerFactory(
        keyStoreConfig: KeyStoreConfig
    ): KeyManagerFactoryWithCreds {

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())

        // The password is resolved before the store is loaded, so a missing password fails before
        // any file is opened.
        val keyManagerFactoryPassword = getKeyManagerFactoryPassword(keyStoreConfig)
        val keyStoreWithCreds = try {
            loadKeyStore(keyStoreConfig)
        } catch (e: Exception) {
            throw Exception("failed to load key store: ${e.message}", e)
        }
        val keyStore = keyStoreWithCreds.keyStore
        // This password must unlock the private key entries inside the store. For PEM stores it is
        // the shared random default, which is the same one used when PemParser built the store.
        keyManagerFactory.init(keyStore, keyManagerFactoryPassword.toCharArray())

        // Both passwords are returned so a caller can reopen the store or its keys.
        return KeyManagerFactoryWithCreds(
            keyManagerFactory = keyManagerFactory,
            keyManagerFactoryPassword = keyManagerFactoryPassword,
            keyStorePassword = keyStoreWithCreds.keyStorePassword)
    }

    /**
     * For non-PEM stores, keyPasswordFile takes precedence over storePasswordFile. If both are
     * absent, the method throws instead of guessing.
     */
    private fun getKeyManagerFactoryPassword(keyStoreConfig: KeyStoreConfig): String {
        return if (keyStoreConfig.storeType == KeyStoreType.PEM) {
            // when caller creates a private PEM keyStore using our pemParser
            // they won't have a known factory password so we override here
            DEFAULT_PEM_KEYSTORE_PASSWORD
        } else if (keyStoreConfig.keyPasswordFile != null) {
            readPassword(keyStoreConfig.keyPasswordFile)
        } else if (keyStoreConfig.storePasswordFile != null) {
            readPassword(keyStoreConfig.storePasswordFile)
        } else {
            throw Exception("Key Password not configured in $keyStoreConfig")
        }
    }

    @Throws(Exception::class)
    fun loadKeyStore(
        keyStoreConfig: KeyStoreConfig
    ): KeyStoreWithCreds {
        val keyStorePassword = getKeyStorePassword(keyStoreConfig)

        // The trust-store test runs first, so a PEM config that matches both checks is loaded as a
        // trust store.
        val keyStore = if (keyStoreConfig.storeType == KeyStoreType.PEM) {
            when {
                keyStoreConfig.isAPemTrustStoreConfig() -> pemParser.loadTrustStore(
                    keyStoreConfig.storeFiles, keyStorePassword)

                // The password read from storePasswordFile is passed separately from
                // keyStorePassword. keyStorePassword is the random default that protects the
                // in-memory store being built.
                keyStoreConfig.isAPemKeyStoreConfig() -> pemParser.loadKeyStore(
                    keyStoreConfig.certChainFiles,
                    keyStoreConfig.storeFile,
                    keyStoreConfig.storePasswordFile?.let { readPassword(it) },
                    keyStorePassword
                )

                else -> throw Exception("unknown Key Store PEM type")
            }
        } else {
            // For non-PEM stores, the storeType name is used as the KeyStore type, and the stream
            // is closed by use even if load throws.
            FileInputStream(keyStoreConfig.storeFile).use { keyStoreStream ->
                KeyStore.getInstance(keyStoreConfig.storeType.toString()).also {
                    // The `!!` cannot fail here, because getKeyStorePassword has already thrown
                    // when storePasswordFile is null.
                    it.load(keyStoreStream, readPassword(
                        keyStoreConfig.storePasswordFile!!).toCharArray())
                }
            }
        }

        return KeyStoreWithCreds(keyStore = keyStore, keyStorePassword = keyStorePassword)
    }

    /**
     * PEM stores always get the shared random password. Other stores require storePasswordFile,
     * and keyPasswordFile is not consulted here.
     */
    private fun getKeyStorePassword(keyStoreConfig: KeyStoreConfig): String {
        return if (keyStoreConfig.storeType == KeyStoreType.PEM) {
            // when caller creates a private PEM keyStore using our pemParser
            // they won't have a known factory password so we override here
            DEFAULT_PEM_KEYSTORE_PASSWORD
        } else if (keyStoreConfig.storePasswordFile != null) {
            readPassword(keyStoreConfig.storePasswordFile)
        } else {
            throw Exception("Store Password missing in $keyStoreConfig")
        }
    }

    /**
     * This pairs a loaded store with the password that protects it.
     */
    data class KeyStoreWithCreds(
        val keyStore: KeyStore,
        val keyStorePassword: String,
    )

    /**
     * This holds an initialised factory together with the key password and store password that
     * were used for it.
     */
    data class KeyManagerFactoryWithCreds(
        val keyManagerFactory: KeyManagerFactory,
        val keyManagerFactoryPassword: String,
        val keyStorePassword: String
    )

    companion object {
        /**
         * The password is generated once, when the companion object is initialised. Every call in
         * that class loader then shares it, which is what keeps PEM store creation and PEM key
         * unlocking consistent.
         */
        internal val DEFAULT_PEM_KEYSTORE_PASSWORD = randomPassword()

        /**
         * Generates a random password.
         *
         * @param length The length of the password.
         * @return A randomly generated password string.
         */
        private fun randomPassword(length: Int = 8): String {
            // The alphabet has 62 characters, so the default length of 8 gives 62^8 possible
            // passwords.
            val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            val random = SecureRandom().asKotlinRandom()
            val builder = StringBuilder()
            repeat(length) {
                // indices.random draws uniformly from 0..61, using the SecureRandom wrapped as a
                // Kotlin Random.
                builder.append(alphabet[alphabet.indices.random(random)])
            }
            return builder.toString()
        }
    }
}
