/*
 * Builds a single Jetty HttpClient at construction and hands out that client for every URL. The
 * init block sets up TLS from the destination's optional TLS settings and gives each destination
 * its own connection pool, sized and aged from the destination config. It then sizes the executor,
 * sets the timeouts, user agent and request queue limit, and starts the client. Because get
 * ignores its url, all callers share this one client and its settings.
 */
package com.aerospike.connect.esp.outbound.http.jetty

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import org.eclipse.jetty.client.ConnectionPool
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.HttpDestination
import org.eclipse.jetty.client.api.Connection
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP
import org.eclipse.jetty.http.HttpField
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.util.AeroConnectionPool
import org.eclipse.jetty.util.Pool
import org.eclipse.jetty.util.ssl.SslContextFactory.Client
import org.eclipse.jetty.util.thread.QueuedThreadPool

@Singleton
class JettyHttpClientProvider @Inject constructor(
        destinationConfig: EspOutboundDestinationConfig,
        @Named("com.aerospike.connect.esp.EspOutboundGuiceModule.espUserAgent") private val userAgent: String,
        private val tlsContextLoader: TlsContextLoader,
        espOutboundConfig: EspOutboundConfig
) : HttpClientProvider<HttpClient> {
    companion object {
        // Lower bound for the size of the Jetty executor thread pool.
        private const val JETTY_MIN_THREADS = 6

        /**
         * The transport calls this for each HttpDestination. The pool uses FIRST selection, holds
         * at most maxConnectionsPerEndpoint entries, and receives connectionTtl together with
         * connectionTtlFudge.
         */
        private fun createConnectionPool(
           destinationConfig: EspOutboundDestinationConfig,
           it: HttpDestination
        ): ConnectionPool {
            val pool = Pool<Connection>(
                Pool.StrategyType.FIRST,
                destinationConfig.maxConnectionsPerEndpoint,
                false
            )
            pool.setConnectionTtl(
                destinationConfig.connectionTtl,
                destinationConfig.connectionTtlFudge
            )
            return AeroConnectionPool(it, pool, it)
        }
    }

    /**
     * Starts from a factory with trust-all turned off. It adds the trust store, the key store and
     * the key-manager password only when each one is configured. Protocols are always limited to
     * the configured list, and cipher suites only when a list is given.
     */
    private fun getSslContextFactory(tlsConfig: TlsConfig): Client {
        val sslContextFactory = Client(false)

        if (tlsConfig.trustStore != null) {
            val trustStoreConfig = tlsConfig.trustStore!!
            val trustStore = tlsContextLoader.loadKeyStore(trustStoreConfig)
            sslContextFactory.trustStore = trustStore.keyStore
            sslContextFactory.setTrustStorePassword(trustStore.keyStorePassword)
        }

        if (tlsConfig.keyStore != null) {
            val keyStoreConfig = tlsConfig.keyStore!!
            val keyStore = tlsContextLoader.loadKeyStore(keyStoreConfig)
            sslContextFactory.keyStore = keyStore.keyStore
            sslContextFactory.setKeyStorePassword(keyStore.keyStorePassword)
            if (keyStoreConfig.keyPasswordFile != null) {
                sslContextFactory.setKeyManagerPassword(
                    readPassword(keyStoreConfig.keyPasswordFile!!)
                )
            }
        }

        sslContextFactory.setIncludeProtocols(*tlsConfig.protocols.toTypedArray())

        if (tlsConfig.ciphers != null) {
            sslContextFactory.setIncludeCipherSuites(*tlsConfig.ciphers!!.toTypedArray())
        }

        return sslContextFactory
    }

    private var httpClient: HttpClient

    init {
        // With no TLS config, a factory built the same way, with trust-all off, is still supplied
        // but left unconfigured.
        val sslContextFactory = if (destinationConfig.tlsConfig != null) {
            getSslContextFactory(destinationConfig.tlsConfig!!)
        } else {
            Client(false)
        }

        val transport = HttpClientTransportOverHTTP()
        // Every destination the transport creates gets its own pool from createConnectionPool, so
        // the per-endpoint limits apply per destination.
        transport.setConnectionPoolFactory { createConnectionPool(destinationConfig, it) }

        httpClient = HttpClient(transport, sslContextFactory)

        // Never go below the minimum thread count Jetty needs.
        val maxThreads = maxOf(
            JETTY_MIN_THREADS,
            espOutboundConfig.executorThreadPoolSize
        )

        // For example, a configured pool size of 4 yields 6 threads, while 16 yields 16.
        httpClient.executor = QueuedThreadPool(maxThreads)
        httpClient.maxConnectionsPerDestination = destinationConfig.maxConnectionsPerEndpoint

        // callTimeout is used as the connection idle timeout and is not a total request deadline.
        httpClient.idleTimeout = destinationConfig.callTimeout
        httpClient.connectTimeout = destinationConfig.connectTimeout
        httpClient.userAgentField = HttpField(HttpHeader.USER_AGENT, userAgent)

        // Allow queueing 10% more requests than the configured per-endpoint limit.
        httpClient.setMaxRequestsQueuedPerDestination(
            (destinationConfig.getMaxRequestsQueuedPerEndpoint(
                espOutboundConfig.service.maxConcurrentRequests) * 1.1
            ).toInt()
        )

        // The client is started during construction, so any start failure escapes the constructor
        // and the client is already running before the first get.
        httpClient.start()
    }

    /**
     * Returns the single started client no matter which url is passed.
     */
    override suspend fun get(url: String): HttpClient {
        return httpClient
    }
}
