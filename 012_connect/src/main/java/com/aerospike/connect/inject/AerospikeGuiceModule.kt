/*
 * Binds the Aerospike client stack as Guice singletons for the given config. A named async
 * ClientPolicy is built from the config and the TLS context loader. That policy then feeds the
 * synchronous AerospikeClient, the EventLoopSelector and the AsyncAerospikeClient. Because every
 * provider takes the same named policy, the selector and the async client work over the same event
 * loops.
 */
package com.aerospike.connect.inject

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.aerospike.EventLoopSelector
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.tls.TlsContextLoader
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Named

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

class AerospikeGuiceModule(private val config: AerospikeClientConfig) : AbstractModule() {
    companion object {
        /**
         * Qualifier value that ties the policy provider to the providers that take it as a
         * parameter.
         */
        const val ASYNC_AEROSPIKE_POLICY = "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"
    }

    @Provides
    @Singleton
    @Inject
    fun getEventLoopSelector(@Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy): EventLoopSelector {
        return EventLoopSelector(policy.eventLoops)
    }

    @Provides
    @Singleton
    fun getAsyncAerospikeClient(@Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
                                eventLoopSelector: Provider<EventLoopSelector>,
                                client: Provider<AerospikeClient>): AsyncAerospikeClient {
        // The selector is passed on as a Provider, so it is not resolved inside this method.
        return AsyncAerospikeClient(client.get(), policy.eventLoops, eventLoopSelector)
    }

    @Provides
    @Singleton
    fun getAerospikeClient(@Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy): AerospikeClient {
        // The spread operator turns the configured host list into the vararg host array.
        return AerospikeClient(policy, *config.aerospikeHosts.toTypedArray())
    }

    @Provides
    @Singleton
    @Named(ASYNC_AEROSPIKE_POLICY)
    fun getAsyncAerospikePolicy(tlsContextLoader: TlsContextLoader) = config.getAsyncAerospikePolicy(tlsContextLoader)

}
