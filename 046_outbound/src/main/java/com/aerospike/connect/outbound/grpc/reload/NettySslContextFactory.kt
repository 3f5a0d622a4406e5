/*
 * Singleton that builds server Netty SslContexts, returning either a static context or a
 * reloadable wrapper. Both paths build contexts through StaticNettySslContextFactory. When
 * certRefreshIntervalMs is set, the first static context seeds a DynamicNettySslContext, and each
 * reload builds its replacement the same way.
 */
package com.aerospike.connect.outbound.grpc.reload

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import io.netty.handler.ssl.SslContext
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.config.TlsServerConfig

import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class NettySslContextFactory @Inject constructor(
    tlsContextLoader: TlsContextLoader,
    errorRegistry: ErrorRegistry
) {
    private val staticSslContextFactory = StaticNettySslContextFactory(tlsContextLoader, errorRegistry)

    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun createServerContext(tlsConfig: TlsServerConfig): SslContext {
        // Any non-null interval, zero included, selects the dynamic path; this method does not
        // read the interval value itself.
        return if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic server Netty SslContext with config=$tlsConfig" }

            val sslContext =
                staticSslContextFactory.createServerContext(tlsConfig)
            object : DynamicNettySslContext(tlsConfig, sslContext) {
                override fun createNettyContext(tlsConfig: TlsConfig): SslContext {
                    // Reloads must pass a TlsServerConfig, because any other TlsConfig makes this
                    // cast throw ClassCastException.
                    return staticSslContextFactory.createServerContext(tlsConfig as TlsServerConfig)
                }
            }
        } else {
            log.info { "Creating static server Netty SslContext with config=$tlsConfig" }
            staticSslContextFactory.createServerContext(tlsConfig)
        }
    }
}
