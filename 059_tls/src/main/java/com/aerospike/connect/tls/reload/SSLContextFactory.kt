package com.aerospike.connect.tls.reload

import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import jakarta.inject.Inject
import jakarta.inject.Singleton
import javax.net.ssl.SSLContext
import mu.KotlinLogging

/**
 * JSSE counterpart of NettySslContextFactory, returning javax.net.ssl.SSLContext instances.
 */
@Singleton
class SSLContextFactory @Inject constructor(
    private val tlsContextLoader: TlsContextLoader,
) {
    /**
     * A null certRefreshIntervalMs returns the loader's context directly. Otherwise the result is
     * wrapped with isClientContext = false, so that rebuilds also use the server loader.
     */
    fun createServerContext(tlsConfig: TlsConfig): SSLContext =
        if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic server SSLContext with config=$tlsConfig" }

            // Create a static SSLContext at the start.
            // Note: this throws immediately if the config is wrong.
            val sslContext = tlsContextLoader.createServerSSLContext(tlsConfig)

            // After creating the static context, wrap in a dynamic context
            // If needed later, this will update once the refresh interval has passed.
            DynamicSSLContext(tlsConfig, sslContext, tlsContextLoader, isClientContext = false)
        } else {
            log.info { "Creating static server SSLContext with config=$tlsConfig" }
            tlsContextLoader.createServerSSLContext(tlsConfig)
        }

    /**
     * The wrapper gets isClientContext = true. A mismatched flag would rebuild with the wrong
     * loader method.
     */
    fun createClientContext(tlsConfig: TlsConfig): SSLContext =
        if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic client SSLContext with config=$tlsConfig" }

            // Create a static SSLContext at the start.
            // Note: this throws immediately if the config is wrong.
            val sslContext = tlsContextLoader.createClientSSLContext(tlsConfig)

            // After creating the static context, wrap in a dynamic context
            // If needed later, this will update once the refresh interval has passed.
            DynamicSSLContext(tlsConfig, sslContext, tlsContextLoader, isClientContext = true)
        } else {
            log.info { "Creating static client SSLContext with config=$tlsConfig" }
            tlsContextLoader.createClientSSLContext(tlsConfig)
        }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
