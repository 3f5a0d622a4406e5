package com.aerospike.connect.tls.reload

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.config.TlsServerConfig
import com.aerospike.shaded.io.netty.handler.ssl.SslContext
import jakarta.inject.Inject
import jakarta.inject.Singleton
import mu.KotlinLogging

/**
 * Chooses between a fixed Netty SslContext and one that is rebuilt, depending on
 * certRefreshIntervalMs.
 */
@Singleton
class NettySslContextFactory @Inject constructor(
    tlsContextLoader: TlsContextLoader,
    errorRegistry: ErrorRegistry,
) {
    /**
     * Both the initial context and every rebuilt one come from this same factory.
     */
    private val staticSslContextFactory = StaticNettySslContextFactory(tlsContextLoader, errorRegistry)

    /**
     * A null certRefreshIntervalMs gives a plain static context. Any value, including zero, gives
     * the dynamic wrapper.
     */
    fun createServerContext(tlsConfig: TlsServerConfig): SslContext =
        if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic server Netty SslContext with config=$tlsConfig" }

            // Create a static SslContext at the start.
            // Note: this throws immediately if the config is wrong.
            val sslContext = staticSslContextFactory.createServerContext(tlsConfig)

            // After creating the static context, wrap in a dynamic context
            // If needed later, this will update once the refresh interval has passed.
            object : DynamicNettySslContext(tlsConfig, sslContext) {
                // The cast assumes the config handed back is a TlsServerConfig, like the one
                // above. Any other TlsConfig throws ClassCastException here.
                override fun createNettyContext(tlsConfig: TlsConfig): SslContext =
                    staticSslContextFactory.createServerContext(tlsConfig as TlsServerConfig)
            }
        } else {
            log.info { "Creating static server Netty SslContext with config=$tlsConfig" }
            staticSslContextFactory.createServerContext(tlsConfig)
        }

    /**
     * Same as createServerContext, but it builds client contexts and needs no cast.
     */
    fun createClientContext(tlsConfig: TlsConfig): SslContext =
        if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic client Netty SslContext with config=$tlsConfig" }

            // Create a static SslContext at the start.
            // Note: this throws immediately if the config is wrong.
            val sslContext = staticSslContextFactory.createClientContext(tlsConfig)

            // After creating the static context, wrap in a dynamic context
            // If needed later, this will update once the refresh interval has passed.
            object : DynamicNettySslContext(tlsConfig, sslContext) {
                override fun createNettyContext(tlsConfig: TlsConfig): SslContext =
                    staticSslContextFactory.createClientContext(tlsConfig)
            }
        } else {
            log.info { "Creating static client Netty SslContext with config=$tlsConfig" }
            staticSslContextFactory.createClientContext(tlsConfig)
        }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
