/*
 * Lazily builds one GrpcClientPool per URL and hands out a client from that pool. Each pool gets
 * the URL's own rate limiter along with the shared executor, user agent and TLS loader, and is
 * kept for later calls with the same URL.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.EspOutboundRateLimiterProvider
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.tls.TlsContextLoader
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * Provider class used to lazily create the [GrpcClient] to various urls
 */
@Singleton
class GrpcHttpClientProvider @Inject constructor(
    private val destinationConfig: EspOutboundDestinationConfig,
    @param:Named("com.aerospike.connect.esp.EspOutboundGuiceModule.executorThreadPool")
    private val executorService: Executor,
    private val espRateLimiterProvider: EspOutboundRateLimiterProvider,
    @param:Named("com.aerospike.connect.esp.EspOutboundGuiceModule.espUserAgent")
    private val userAgent: String,
    private val tlsContextLoader: TlsContextLoader
) : HttpClientProvider<GrpcClient> {
    private var urlToChannels: ConcurrentHashMap<String, GrpcClientPool> = ConcurrentHashMap()
    private val urlToChannelsMutex = Mutex()

    override suspend fun get(url: String): GrpcClient {
        // Unlocked fast path: once a URL's pool exists, callers skip the mutex entirely.
        if (!urlToChannels.containsKey(url)) {
            urlToChannelsMutex.withLock {
                // Checked again under the lock because another coroutine may have added this URL
                // while this one waited, which would otherwise build a second pool.
                if (!urlToChannels.containsKey(url)) {
                    val pool = GrpcClientPool(
                        url, destinationConfig,
                        espRateLimiterProvider.getRateLimiter(url),
                        executorService, userAgent, tlsContextLoader
                    )
                    urlToChannels[url] = pool
                }
            }
        }
        // The assertion holds because this class adds entries but never removes them.
        val pool = urlToChannels[url]!!
        return pool.getClient()
    }
}
