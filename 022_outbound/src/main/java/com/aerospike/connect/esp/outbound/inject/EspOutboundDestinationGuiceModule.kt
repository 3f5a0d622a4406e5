/*
 * Configures the Guice bindings for one outbound destination: the destination ID as a named
 * String, an HttpService and client provider chosen by the destination's protocol, a fixed-size
 * coroutine dispatcher for health checks, and an eagerly built DestinationHealthChecker. It also
 * provides the destination config and a named rate limiter factory. PerDestinationInjectorProvider
 * installs one instance per destination key in a child injector, so singletons bound here belong
 * to that destination only. The constructor values are read by configure and by the provider
 * methods, so one config drives every binding.
 */
package com.aerospike.connect.esp.outbound.inject

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.config.Protocol
import com.aerospike.connect.esp.outbound.dispatcher.DestinationHealthChecker
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.esp.outbound.http.grpc.GrpcHttpClientProvider
import com.aerospike.connect.esp.outbound.http.grpc.GrpcHttpService
import com.aerospike.connect.esp.outbound.http.jetty.JettyHttpClientProvider
import com.aerospike.connect.esp.outbound.http.jetty.JettyHttpService
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.ratelimiter.MaxQueuedRateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Names
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Guice Module used during initialization of ESP outbound destination.
 *
 * @property destinationId The destination ID.
 * @property espOutboundDestinationConfig The destination configuration.
 * @property config The esp outbound configuration.
 *
 */
class EspOutboundDestinationGuiceModule(
    private val destinationId: String,
    private val espOutboundDestinationConfig: EspOutboundDestinationConfig,
    private val config: EspOutboundConfig,
) : AbstractModule() {
    companion object {
        const val DESTINATION_ID_ANNOTATION = "com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId"
        /**
         * Name under which getRateLimiterFactory publishes this destination's RateLimiterFactory.
         */
        const val DESTINATION_RATE_LIMITER_FACTORY = "com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.rateLimiter"
    }

    override fun configure() {
        bind(String::class.java).annotatedWith(Names.named(DESTINATION_ID_ANNOTATION)).toInstance(destinationId)
        bindHttpTransport()
        bindDestinationHealthCheckDispatcher()
        // As an eager singleton, the checker is created when the child injector is built, which is
        // when PerDestinationInjectorProvider runs, rather than on first use.
        bind(DestinationHealthChecker::class.java).asEagerSingleton()
    }

    private fun bindHttpTransport() {
        // HTTP_1_1 selects the Jetty service and provider, and HTTP_2 selects the gRPC ones;
        // HttpService is a singleton within this destination's injector.
        when (espOutboundDestinationConfig.protocol) {
            Protocol.HTTP_1_1 -> {
                bind(HttpService::class.java).to(JettyHttpService::class.java).`in`(Singleton::class.java)
                bind(EspOutboundDestinationGuiceModuleBindHttpTransportClosure()).to(JettyHttpClientProvider::class.java)
            }
            Protocol.HTTP_2 -> {
                bind(HttpService::class.java).to(GrpcHttpService::class.java).`in`(Singleton::class.java)
                bind(EspOutboundDestinationGuiceModuleBindHttpTransportClosure2()).to(GrpcHttpClientProvider::class.java)
            }
        }
    }

    /**
     * The queue limit per endpoint is derived from the destination config, given the service-wide
     * maxConcurrentRequests, and the high-water-mark percentage is passed through unchanged.
     */
    @Inject
    @Singleton
    @Provides
    @Named(DESTINATION_RATE_LIMITER_FACTORY)
    private fun getRateLimiterFactory(
        metricRegistry: AerospikeMetricRegistry,
    ): RateLimiterFactory {
        return MaxQueuedRateLimiterFactory(
            metricRegistry,
            espOutboundDestinationConfig.getMaxRequestsQueuedPerEndpoint(config.service.maxConcurrentRequests),
            espOutboundDestinationConfig.maxRequestsQueuedHwmPctPerEndpoint,
        )
    }

    @Provides
    @Singleton
    @Inject
    fun destinationConfig(): EspOutboundDestinationConfig {
        // Returns the constructor instance, so every injection point in this destination sees the
        // same config object.
        return espOutboundDestinationConfig
    }

    // TODO: share thread pool if not needed to run in parallel for multiple destinations.
    private fun bindDestinationHealthCheckDispatcher() {
        // The name is written out as a literal, so it must stay identical to the name used where
        // the dispatcher is injected.
        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named(
                "com.aerospike.connect.esp.dispatcher.DestinationHealthChecker.DESTINATION_HEALTH_CHECK_DISPATCHER"))
            // allocate one thread per cpu
            .toInstance(newCoroutineDispatcher(Runtime.getRuntime().availableProcessors()))
    }

    /**
     * With 8 available processors this creates an 8-thread pool, and each destination gets its own
     * pool.
     */
    private fun newCoroutineDispatcher(numThreads: Int): ExecutorCoroutineDispatcher {
        val service = Executors.newFixedThreadPool(numThreads)
        return service.asCoroutineDispatcher()
    }
}
