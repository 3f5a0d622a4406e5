/*
 * Builds a TLS SSLContext from a TlsConfig, with key managers from an optional key store and trust
 * managers from the trust store. Every store is opened by loadKeyStore, which reads the store file
 * and unlocks it with the password read from its password file.
 */
package com.aerospike.connect.tls

import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.config.KeyStoreConfig
import com.aerospike.connect.tls.config.TlsConfig

import java.io.FileInputStream
import java.security.KeyStore

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

object TlsContextLoader {
    fun createSSLContext(tlsConfig: TlsConfig): SSLContext {
        // Null when no key store is configured, so init receives no key managers from this config.
        val keyManagers = tlsConfig.keyStore?.let { createKeyManagerFactory(it).keyManagers }
        val trustManagers = createTrustManagerFactory(tlsConfig.trustStore).trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    fun createTrustManagerFactory(trustStoreConfig: KeyStoreConfig?): TrustManagerFactory {
        return TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            // With no trust store configured, init gets a null KeyStore, and the factory falls
            // back to the JVM's default trust store.
            init(trustStoreConfig?.let(::loadKeyStore))
        }
    }

    fun createTrustManager(trustStoreConfig: KeyStoreConfig?): Array<TrustManager> {
        return createTrustManagerFactory(trustStoreConfig).trustManagers
    }

    fun createKeyManagerFactory(keyStoreConfig: KeyStoreConfig): KeyManagerFactory {
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        loadKeyStore(keyStoreConfig).also { ks ->
            val passwordFile = keyStoreConfig.keyPasswordFile ?: keyStoreConfig.storePasswordFile
            keyManagerFactory.init(ks, passwordFile.readPassword().toCharArray())
        }
        return keyManagerFactory
    }

    fun loadKeyStore(keyStoreConfig: KeyStoreConfig): KeyStore {
        val keyStoreFile = FileInputStream(keyStoreConfig.storeFile)
        // The type name is the enum constant's name; for example, PKCS12 gives "PKCS12".
        return KeyStore.getInstance(keyStoreConfig.storeType.toString()).also { ks ->
            ks.load(keyStoreFile, keyStoreConfig.storePasswordFile.readPassword().toCharArray())
        }
    }
}
