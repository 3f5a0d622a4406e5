/*
 * Builds the Guice bindings for one destination, which are installed into a child injector made
 * per destination, so every binding here exists once per destination. It binds the destination id
 * under a fixed name, picks an HTTP transport from the destination's protocol, and gives the
 * health checker its own coroutine dispatcher. It also provides a rate limiter factory and the
 * destination config. Because the transport and the health checker are eager singletons, creating
 * the child injector already builds them.
 */
package com.aerospike.connect.esp.outbound.inject

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.config.Protocol
import com.aerospike.connect.esp.outbound.dispatcher.DestinationHealthChecker
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.esp.outbound.http.grpc.GrpcClient
import com.aerospike.connect.esp.outbound.http.grpc.GrpcHttpClientProvider
import com.aerospike.connect.esp.outbound.http.grpc.GrpcHttpService
import com.aerospike.connect.esp.outbound.http.jetty.JettyHttpClientProvider
import com.aerospike.connect.esp.outbound.http.jetty.JettyHttpService
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.ratelimiter.MaxQueuedRateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.TypeLiteral
import com.google.inject.name.Names

import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton

import java.util.concurrent.Executors

import kotlin.math.min

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

import org.eclipse.jetty.client.HttpClient

/**
 * This module has per-destination bindings. The bindings in this module are used to create
 * per-destination injectors, and can be used by per-destination components.
 */
class EspOutboundDestinationGuiceModule(
    private val destinationId: String,
    private val espOutboundDestinationConfig: EspOutboundDestinationConfig,
    private val config: EspOutboundConfig,
) : AbstractModule() {
    override fun configure() {
        bind(String::class.java)
            .annotatedWith(Names.named(DESTINATION_ID_ANNOTATION))
            .toInstance(destinationId)

        // Which HttpService and client provider the rest of the destination receives depends only
        // on the protocol in the destination config.
        bindHttpTransport()

        bindDestinationHealthCheckDispatcher()

        // Eager, so the health checker is built as soon as the child injector is created, not on
        // first use.
        bind(DestinationHealthChecker::class.java).asEagerSingleton()
    }

    private fun bindHttpTransport() {
        // HTTP_1_1 maps to the Jetty-based service and client; HTTP_2 maps to the gRPC-based ones.
        when (espOutboundDestinationConfig.protocol) {
            Protocol.HTTP_1_1 -> {
                bind(HttpService::class.java).to(JettyHttpService::class.java).asEagerSingleton()
                // The anonymous TypeLiteral keeps the generic argument, so
                // HttpClientProvider<HttpClient> is a separate key from
                // HttpClientProvider<GrpcClient>.
                bind(object : TypeLiteral<HttpClientProvider<HttpClient>>() {}).to(JettyHttpClientProvider::class.java)
                    .asEagerSingleton()
            }

            Protocol.HTTP_2 -> {
                bind(HttpService::class.java).to(GrpcHttpService::class.java).asEagerSingleton()
                bind(object : TypeLiteral<HttpClientProvider<GrpcClient>>() {}).to(GrpcHttpClientProvider::class.java)
                    .asEagerSingleton()
            }
        }
    }

    @Inject
    @Singleton
    @Provides
    @Named(DESTINATION_RATE_LIMITER_FACTORY)
    private fun getRateLimiterFactory(metricRegistry: AerospikeMetricRegistry): RateLimiterFactory {
        // The queue limit per endpoint comes from the destination config, given the service-wide
        // maxConcurrentRequests. The last argument is the high-water percentage capped at 20: a
        // value of 80 gives 20, and a value of 10 gives 10.
        return MaxQueuedRateLimiterFactory(
            metricRegistry,
            espOutboundDestinationConfig.getMaxRequestsQueuedPerEndpoint(config.service.maxConcurrentRequests),
            espOutboundDestinationConfig.maxRequestsQueuedHwmPctPerEndpoint,
            min(20, espOutboundDestinationConfig.maxRequestsQueuedHwmPctPerEndpoint),
        )
    }

    /**
     * Exposes this destination's config to anything injected from its child injector.
     */
    @Provides
    @Singleton
    @Inject
    fun destinationConfig() = espOutboundDestinationConfig

    private fun bindDestinationHealthCheckDispatcher() {
        // The name is a literal string, so it must exactly match the name used where the
        // dispatcher is injected.
        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(
                Names.named(
                    "com.aerospike.connect.esp.dispatcher.DestinationHealthChecker.DESTINATION_HEALTH_CHECK_DISPATCHER",
                ),
            )
            .toInstance(newCoroutineDispatcher(Runtime.getRuntime().availableProcessors()))
    }

    /**
     * A fixed pool with one thread per available processor, for example 8 threads on 8 processors,
     * is created each time a destination module is configured.
     */
    private fun newCoroutineDispatcher(numThreads: Int): ExecutorCoroutineDispatcher =
        Executors.newFixedThreadPool(numThreads).asCoroutineDispatcher()

    companion object {
        const val DESTINATION_ID_ANNOTATION =
            "com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId"
        const val DESTINATION_RATE_LIMITER_FACTORY =
            "com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.rateLimiter"
    }
}
