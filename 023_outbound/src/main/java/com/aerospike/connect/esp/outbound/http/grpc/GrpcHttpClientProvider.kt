/*
 * Hands out gRPC clients per URL, keeping one GrpcClientPool for each URL in a concurrent map and
 * creating each pool on its first request. get checks the map, creates a missing pool under a
 * coroutine mutex using the rate limiter for that URL and the shared injected settings, and then
 * asks that pool for a client.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.EspOutboundRateLimiterProvider
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.tls.TlsContextLoader
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

@Singleton
open class GrpcHttpClientProvider @Inject constructor(
    private val destinationConfig: EspOutboundDestinationConfig,
    @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId")
    private val destinationId: String,
    @Named("com.aerospike.connect.esp.EspOutboundGuiceModule.executorThreadPool")
    private val executorService: ExecutorService,
    private val espRateLimiterProvider: EspOutboundRateLimiterProvider,
    @Named("com.aerospike.connect.esp.EspOutboundGuiceModule.espUserAgent")
    private val userAgent: String,
    private val tlsContextLoader: TlsContextLoader,
    private val outboundMetrics: OutboundMetrics,
) : HttpClientProvider<GrpcClient> {
    private var urlToChannels = ConcurrentHashMap<String, GrpcClientPool>()
    /**
     * This kotlinx Mutex suspends waiting coroutines instead of blocking their threads, and it
     * guards only pool creation.
     */
    private val urlToChannelsMutex = Mutex()

    override suspend fun get(url: String): GrpcClient {
        // Double-checked so the mutex is only taken when a pool may need creating.
        if (!urlToChannels.containsKey(url)) {
            urlToChannelsMutex.withLock {
                // Checked again under the lock because another coroutine may have added the pool
                // after the first check; without this, a second pool would replace the first.
                if (!urlToChannels.containsKey(url)) {
                    urlToChannels[url] = GrpcClientPool(
                        url,
                        destinationConfig,
                        destinationId,
                        espRateLimiterProvider.getRateLimiter(url),
                        executorService,
                        userAgent,
                        tlsContextLoader,
                        outboundMetrics
                    )
                }
            }
        }
        // The !! holds because this class never removes entries from the map.
        return urlToChannels[url]!!.getClient()
    }
}
