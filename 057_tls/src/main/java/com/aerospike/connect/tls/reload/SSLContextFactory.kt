/*
 * Produces JDK SSLContexts for servers or clients. A null certRefreshIntervalMs returns the
 * loader's context directly. Any other value wraps a first context, built right away, in a
 * DynamicSSLContext along with the loader.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import jakarta.inject.Inject
import jakarta.inject.Singleton
import javax.net.ssl.SSLContext

@Singleton
class SSLContextFactory @Inject constructor(private val tlsContextLoader: TlsContextLoader) {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun createServerContext(tlsConfig: TlsConfig): SSLContext {
        return if (tlsConfig.certRefreshIntervalMs != null) {
            log.info {
                "Creating dynamic server SSLContext with config=$tlsConfig"
            }
            // The first context is built before wrapping, so config errors surface at this call.
            // The trailing flag is false here and true in createClientContext.
            DynamicSSLContext(
                tlsConfig, tlsContextLoader.createServerSSLContext(tlsConfig),
                tlsContextLoader, false,
            )
        } else {
            log.info {
                "Creating static server SSLContext with config=$tlsConfig"
            }
            tlsContextLoader.createServerSSLContext(tlsConfig)
        }
    }

    fun createClientContext(tlsConfig: TlsConfig): SSLContext {
        return if (tlsConfig.certRefreshIntervalMs != null) {
            log.info {
                "Creating dynamic client SSLContext with config=$tlsConfig"
            }
            DynamicSSLContext(
                tlsConfig, tlsContextLoader.createClientSSLContext(tlsConfig),
                tlsContextLoader, true,
            )
        } else {
            log.info {
                "Creating static client SSLContext with config=$tlsConfig"
            }
            tlsContextLoader.createClientSSLContext(tlsConfig)
        }
    }
}
