/*
 * Builds a single Jetty HTTP client when the object is constructed and returns that same client
 * for every URL. TLS settings come from the destination's TLS config when one is present.
 * Otherwise a plain client SSL factory without trust-all is used. Connections come from a
 * round-robin pool that is capped per endpoint. The client is started before construction
 * finishes, so get never has to start it.
 */
package com.aerospike.connect.esp.outbound.http.jetty

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.reload.SSLContextFactory
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.RoundRobinConnectionPool
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP
import org.eclipse.jetty.http.HttpField
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.ClientConnector
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool

@Singleton
class JettyHttpClientProvider @Inject constructor(
    destinationConfig: EspOutboundDestinationConfig,
    @param:Named("com.aerospike.connect.esp.EspOutboundGuiceModule.espUserAgent")
    private val userAgent: String,
    private val sslContextFactory: SSLContextFactory,
    espOutboundConfig: EspOutboundConfig
) : HttpClientProvider<HttpClient> {
    /**
     * Assigned once in init. get returns this instance no matter which URL it is given.
     */
    private var httpClient: HttpClient

    init {
        val sslFactory = if (destinationConfig.tlsConfig != null) {
            getSslContextFactory(destinationConfig.tlsConfig!!)
        } else {
            SslContextFactory.Client(false)
        }

        httpClient = HttpClient(HttpClientTransportOverHTTP(ClientConnector().apply {
            this.sslContextFactory = sslFactory
        }).apply {
            setConnectionPoolFactory {
                // Each destination gets its own pool, and connections older than connectionTtl are
                // retired instead of reused.
                val connectionPool = RoundRobinConnectionPool(it, destinationConfig.maxConnectionsPerEndpoint)
                connectionPool.setMaxDuration(destinationConfig.connectionTtl)
                connectionPool
            }
        })

        // The thread count never drops below 6. A configured size of 4 becomes 6, while 20 stays
        // 20.
        httpClient.executor = QueuedThreadPool(
            espOutboundConfig.executorThreadPoolSize.coerceAtLeast(JETTY_MIN_THREADS)
        )
        httpClient.maxConnectionsPerDestination = destinationConfig.maxConnectionsPerEndpoint
        // The call timeout is reused as the idle timeout, so a connection with no traffic for that
        // long is closed.
        httpClient.idleTimeout = destinationConfig.callTimeout
        httpClient.connectTimeout = destinationConfig.connectTimeout
        httpClient.userAgentField = HttpField(HttpHeader.USER_AGENT, userAgent)
        // Queue limit is 10% above the per-endpoint request limit.
        httpClient.maxRequestsQueuedPerDestination = (destinationConfig.getMaxRequestsQueuedPerEndpoint(
            espOutboundConfig.service.maxConcurrentRequests
        ) * 1.1).toInt()
        // Started last, once every setting above is in place.
        httpClient.start()
    }

    private fun getSslContextFactory(tlsConfig: TlsConfig): SslContextFactory.Client {
        val sslContextFactory = SslContextFactory.Client(false)
        // The context comes from the shared factory. The log below tells apart a context with
        // certificate refresh from a static one.
        sslContextFactory.sslContext = this.sslContextFactory.createClientContext(tlsConfig)
        log.info {
            if (tlsConfig.certRefreshIntervalMs != null) {
                "Creating dynamic SSL context with certificate refresh for tls config=$tlsConfig"
            } else {
                "Creating static SSL context for tls config=$tlsConfig"
            }
        }
        // Only the configured protocols are enabled. Cipher suites are restricted only when a list
        // is given.
        sslContextFactory.setIncludeProtocols(*tlsConfig.protocols.toTypedArray())
        if (tlsConfig.ciphers != null) {
            sslContextFactory.setIncludeCipherSuites(*tlsConfig.ciphers!!.toTypedArray())
        }

        return sslContextFactory
    }

    /**
     * The url is ignored and nothing suspends.
     */
    override suspend fun get(url: String): HttpClient {
        return httpClient
    }

    companion object {
        private const val JETTY_MIN_THREADS = 6
        private val log = KotlinLogging.logger {}
    }
}
