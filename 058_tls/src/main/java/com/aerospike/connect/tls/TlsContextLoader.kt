/*
 * Builds `SSLContext` objects for TLS clients and servers from a `TlsConfig`. The two public entry
 * points send PEM-based configurations to the injected `PemParser` and all other shapes to
 * `createSSLContext`. That method combines key managers and trust managers, each built from a key
 * store returned by `loadKeyStore`. PEM stores are protected in memory by a random password made
 * once per class load, while other store types read their passwords from the configured files.
 * Each loading failure is rethrown with a message naming the step that failed.
 */
package com.aerospike.connect.tls

import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.config.KeyStoreConfig
import com.aerospike.connect.tls.config.KeyStoreType
import com.aerospike.connect.tls.config.KeyStoreType.PEM
import com.aerospike.connect.tls.config.TlsConfig
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import kotlin.random.asKotlinRandom

@Singleton
class TlsContextLoader @Inject constructor(
    private val pemParser: PemParser) {
    /**
     * Picks one of three paths. A PEM trust store with no key store gives a trust-only PEM
     * context, and PEM for both stores adds the client certificate chain and key. Any other mix,
     * such as a PEM key store with a JKS trust store or no trust store at all, goes through
     * `createSSLContext`. The `== PEM` checks also prove each store is non-null, which lets the
     * branches read their fields directly.
     */
    fun createClientSSLContext(tlsConfig: TlsConfig): SSLContext {
        val trustStoreConfig: KeyStoreConfig? = tlsConfig.trustStore
        val keyStoreConfig: KeyStoreConfig? = tlsConfig.keyStore

        return if (trustStoreConfig?.storeType == KeyStoreType.PEM
            && keyStoreConfig == null
        ) {
            pemParser.createClientSSLContext(
                trustStoreConfig.storeFiles
            )
        } else if (trustStoreConfig?.storeType == PEM
            && keyStoreConfig?.storeType == PEM
        ) {
            pemParser.createClientSSLContext(trustStoreConfig.storeFiles,
                keyStoreConfig.certChainFiles, keyStoreConfig.storeFile,
                keyStoreConfig.storePasswordFile?.let { it.readPassword() })
        } else {
            createSSLContext(tlsConfig)
        }
    }

    /**
     * Mirrors the client logic with the roles swapped: the server's PEM paths need a PEM key
     * store, and adding a trust store is optional.
     */
    fun createServerSSLContext(tlsConfig: TlsConfig): SSLContext {
        val trustStoreConfig: KeyStoreConfig? = tlsConfig.trustStore
        val keyStoreConfig: KeyStoreConfig? = tlsConfig.keyStore

        return if (keyStoreConfig?.storeType == PEM &&
            trustStoreConfig == null
        ) {
            pemParser.createServerSSLContext(
                keyStoreConfig.certChainFiles, keyStoreConfig.storeFile,
                keyStoreConfig.storePasswordFile?.let { it.readPassword() }
            )
        } else if (keyStoreConfig?.storeType == PEM &&
            trustStoreConfig?.storeType == PEM
        ) {
            pemParser.createServerSSLContext(
                trustStoreConfig.storeFiles, keyStoreConfig.certChainFiles,
                keyStoreConfig.storeFile,
                keyStoreConfig.storePasswordFile?.let { it.readPassword() }
            )
        } else {
            createSSLContext(tlsConfig)
        }
    }

    internal fun createSSLContext(
        tlsConfig: TlsConfig
    ): SSLContext {
        val keyStoreConfig: KeyStoreConfig? = tlsConfig.keyStore
        val trustStoreConfig: KeyStoreConfig? = tlsConfig.trustStore

        // The value is null when no key store is configured, so the context is built with no local
        // key managers of its own.
        val keyManagers: Array<KeyManager>? = keyStoreConfig
            ?.let {
                try {
                    createKeyManagerFactory(keyStoreConfig).keyManagerFactory.keyManagers
                } catch (e: Exception) {
                    throw Exception("failed to create KeyManagerFactory: ${e.message}", e)
                }
            }

        val trustManagers =
            try {
                // A null trust store config is allowed: the factory is then set up with a null
                // `KeyStore`, which makes the JDK use its default trust store.
                createTrustManagerFactory(trustStoreConfig).trustManagers
            } catch (e: Exception) {
                throw Exception("failed to create TrustManagerFactory: ${e.message}", e)
            }

        val sslContext = SSLContext.getInstance("TLS")
        // The null third argument lets the JDK choose its default `SecureRandom`.
        sslContext.init(keyManagers,
            trustManagers,
            null)
        return sslContext
    }

    /**
     * Returns the factory together with both resolved passwords, so callers can reuse them without
     * reading the password files again.
     */
    data class KeyManagerFactoryWithCreds(
        val keyManagerFactory: KeyManagerFactory,
        val keyManagerFactoryPassword: String,
        val keyStorePassword: String)

    data class KeyStoreWithCreds(
        val keyStore: KeyStore,
        val keyStorePassword: String
    )

    fun createTrustManagerFactory(trustStoreConfig: KeyStoreConfig?): TrustManagerFactory {
        val factory: TrustManagerFactory =
            TrustManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm()
            )
        val keyStore = trustStoreConfig?.let {
            try {
                loadKeyStore(trustStoreConfig)
            } catch (e: Exception) {
                throw Exception("failed to load key store: ${e.message}", e)
            }.keyStore
        }
        factory.init(keyStore)
        return factory
    }

    fun createTrustManager(trustStoreConfig: KeyStoreConfig?): Array<TrustManager> {
        val trustManagerFactory = createTrustManagerFactory(trustStoreConfig)
        return trustManagerFactory.trustManagers
    }

    /**
     * The factory password is resolved before the store is loaded, so a missing password fails
     * before any file is opened.
     */
    fun createKeyManagerFactory(keyStoreConfig: KeyStoreConfig
    ): KeyManagerFactoryWithCreds {
        val factory =
            KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm()
            )
        val factoryPassword = getKeyManagerFactoryPassword(keyStoreConfig)

        val creds = try {
            loadKeyStore(keyStoreConfig)
        } catch (e: Exception) {
            throw Exception("failed to load key store: ${e.message}", e)
        }
        val keyStore = creds.keyStore
        // For PEM, this password and the one passed into `pemParser.loadKeyStore` are both
        // `DEFAULT_PEM_KEYSTORE_PASSWORD`, so they stay the same.
        factory.init(keyStore, factoryPassword.toCharArray())
        return KeyManagerFactoryWithCreds(factory, factoryPassword, creds.keyStorePassword)
    }

    /**
     * Checked in order: PEM first, then a dedicated key password file, then the store password
     * file. For example, a JKS config with only `storePasswordFile` uses the store password for
     * its keys as well.
     */
    private fun getKeyManagerFactoryPassword(keyStoreConfig: KeyStoreConfig): String {
        val keyPasswordFile: File? = keyStoreConfig.keyPasswordFile
        val storePassFile: File? = keyStoreConfig.storePasswordFile

        return when {
            keyStoreConfig.storeType == PEM -> DEFAULT_PEM_KEYSTORE_PASSWORD
            keyPasswordFile != null -> keyPasswordFile.readPassword()
            storePassFile != null -> storePassFile.readPassword()
            else -> throw Exception("Key Password not configured in ${keyStoreConfig}")
        }
    }

    /**
     * PEM configs are split by shape into trust stores or key stores. A PEM key store gets two
     * passwords: the one read from `storePasswordFile`, which may be null, and the generated
     * password that protects the in-memory store.
     */
    fun loadKeyStore(
        keyStoreConfig: KeyStoreConfig): KeyStoreWithCreds {
        val keyStorePassword: String = getKeyStorePassword(keyStoreConfig)
        val keyStore: KeyStore =
            if (keyStoreConfig.storeType == PEM) {
                when {
                    keyStoreConfig.isAPemTrustStoreConfig() -> pemParser
                        .loadTrustStore(keyStoreConfig.storeFiles, keyStorePassword)
                    keyStoreConfig.isAPemKeyStoreConfig() -> pemParser
                        .loadKeyStore(
                            keyStoreConfig.certChainFiles, keyStoreConfig.storeFile,
                            keyStoreConfig.storePasswordFile?.let { it.readPassword() },
                            keyStorePassword
                        )
                    else -> throw Exception("unknown Key Store PEM type")
                }
            } else { // JKS, etc
                // This branch is reached only for non-PEM types, which `getKeyStorePassword` has
                // already checked for a `storePasswordFile`. Because of that, the `!!` below
                // cannot fail.
                val `is`: InputStream = FileInputStream(keyStoreConfig.storeFile)
                // The store type's string form is used as the `KeyStore` type name passed to
                // `KeyStore.getInstance`.
                KeyStore.getInstance(keyStoreConfig.storeType.toString()).apply {
                    load(`is`, keyStoreConfig.storePasswordFile!!.readPassword().toCharArray())
                }
            }
        return KeyStoreWithCreds(keyStore, keyStorePassword)
    }

    /**
     * Non-PEM stores without a password file throw here, before `loadKeyStore` opens the store
     * file.
     */
    private fun getKeyStorePassword(keyStoreConfig: KeyStoreConfig): String {
        val storePassFile: File? = keyStoreConfig.storePasswordFile

        return when {
            keyStoreConfig.storeType == PEM -> DEFAULT_PEM_KEYSTORE_PASSWORD
            storePassFile != null -> storePassFile.readPassword()
            else -> throw Exception("Store Password missing in $keyStoreConfig")
        }
    }

    companion object {
        // Password for the in-memory key stores built from PEM files.
        internal val DEFAULT_PEM_KEYSTORE_PASSWORD = randomPassword()
        /**
         * With the default length of 8, each character is drawn from a 62-symbol alphabet, giving
         * 62^8 possible passwords.
         */
        private fun randomPassword(length: Int = 8): String {
            val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            val random = SecureRandom().asKotlinRandom()
            val stringBuilder = StringBuilder()
            for (i in 0 until length) {
                // `ALPHABET.indices` is the range 0..61, and `random(random)` picks an index
                // uniformly from it using the `SecureRandom` adapter.
                stringBuilder.append(ALPHABET[ALPHABET.indices.random(random)])
            }
            return stringBuilder.toString()
        }
    }
}
