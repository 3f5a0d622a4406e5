/*
 * Builds JDK SSLContext instances for the server and client sides of a connection, deciding per
 * call whether to return the loader's context as is or to wrap it. Both paths branch only on
 * whether certRefreshIntervalMs is set, and the dynamic branch hands the config, the first loaded
 * context and the same shared loader to DynamicSSLContext.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.config.TlsServerConfig
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLContext
import mu.KotlinLogging

@Singleton
class SSLContextFactory @Inject constructor(
    private val tlsContextLoader: TlsContextLoader,
) {
    /**
     * Any non-null refresh interval, zero included, selects the dynamic branch; only null returns
     * the loaded context unwrapped.
     */
    fun createServerContext(tlsConfig: TlsServerConfig): SSLContext =
        if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic server SSLContext with config=$tlsConfig" }
            val load = tlsContextLoader.createServerSSLContext(tlsConfig)
            // The context is loaded once before wrapping; the final flag is false here and true on
            // the client path.
            DynamicSSLContext(tlsConfig, load, tlsContextLoader, false)
        } else {
            log.info { "Creating static server SSLContext with config=$tlsConfig" }
            // Create a static SSLContext.
            tlsContextLoader.createServerSSLContext(tlsConfig)
        }

    fun createClientContext(tlsConfig: TlsConfig): SSLContext =
        if (tlsConfig.certRefreshIntervalMs != null) {
            log.info { "Creating dynamic client SSLContext with config=$tlsConfig" }
            val loadClientSSLContext = tlsContextLoader.createClientSSLContext(tlsConfig)
            DynamicSSLContext(tlsConfig, loadClientSSLContext, tlsContextLoader, true)
        } else {
            log.info { "Creating static client SSLContext with config=$tlsConfig" }
            // Create a static SSLContext.
            tlsContextLoader.createClientSSLContext(tlsConfig)
        }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
