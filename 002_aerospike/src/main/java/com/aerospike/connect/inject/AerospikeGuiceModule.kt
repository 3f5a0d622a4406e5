/*
 * Guice module that builds the Aerospike client objects from one client config. A single named
 * ClientPolicy, built with the TLS context loader, is shared as a singleton by the synchronous
 * client, the event loop selector and the async wrapper. configure sets the global boolean bin
 * flag when the injector is created, before any provider here runs.
 */
package com.aerospike.connect.inject

import com.aerospike.client.AerospikeClient
import com.aerospike.client.Value
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.aerospike.EventLoopSelector
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.tls.TlsContextLoader
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Named
import mu.KotlinLogging
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

class AerospikeGuiceModule(private val config: AerospikeClientConfig) : AbstractModule() {

    override fun configure() {
        log.info { "Setting Aerospike Client UseBoolBin=${config.useBoolBin}" }
        // Value.UseBoolBin is a static flag, so it affects every Aerospike client in the process,
        // not just the one built here.
        Value.UseBoolBin = config.useBoolBin
    }

    @Provides
    @Singleton
    @Inject
    fun getEventLoopSelector(
        @Named(ASYNC_AEROSPIKE_POLICY)
        policy: ClientPolicy): EventLoopSelector {
        return EventLoopSelector(policy.eventLoops)
    }

    @Singleton
    @Provides
    fun getAsyncAerospikeClient(
        @Named(ASYNC_AEROSPIKE_POLICY)
        policy: ClientPolicy,
        eventLoopSelector: Provider<EventLoopSelector>,
        client: Provider<AerospikeClient>): AsyncAerospikeClient {

        // The selector is handed over as a Provider for the async client to resolve. The
        // synchronous client is resolved here once, because this provider is a singleton.
        return AsyncAerospikeClient(client.get(), policy.eventLoops, eventLoopSelector)
    }

    @Singleton
    @Provides
    fun getAerospikeClient(@Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy): AerospikeClient {
        // The host list is spread into varargs. The client shares the same named policy, and so
        // the same event loops, as the async client.
        return AerospikeClient(policy, *config.getAerospikeHosts().toTypedArray())
    }

    @Singleton
    @Provides
    @Named(ASYNC_AEROSPIKE_POLICY)
    fun getAsyncAerospikePolicy(tlsContextLoader: TlsContextLoader): ClientPolicy {
        return config.getAsyncAerospikePolicy(tlsContextLoader)
    }

    companion object {
        /**
         * Qualifies the policy binding, so it is injected only where this name is requested.
         */
        const val ASYNC_AEROSPIKE_POLICY =
            "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"
        private val log = KotlinLogging.logger { }
    }
}
