/*
 * Builds the Aerospike client objects for Guice as singletons that all come from one named
 * ClientPolicy. The policy is built from the config with a TLS loader and then feeds the sync
 * client, the event loop selector and the async client, so all three share the policy's event
 * loops. configure also sets a global bool-bin flag from the config.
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
import jakarta.inject.Inject
import jakarta.inject.Singleton
import mu.KotlinLogging

class AerospikeGuiceModule(private val config: AerospikeClientConfig) : AbstractModule() {
    override fun configure() {
        log.info { "Setting Aerospike Client UseBoolBin=${config.useBoolBin}" }
        // UseBoolBin is a static flag of the client library, so this setting holds process-wide
        // and not only for the clients bound here.
        Value.UseBoolBin = config.useBoolBin
    }

    @Singleton
    @Provides
    @Inject
    fun getEventLoopSelector(
        @Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
    ): EventLoopSelector {
        // Gives the selector the same loop array that the async client receives below.
        val loopArray = policy.eventLoops
        return EventLoopSelector(loopArray)
    }

    @Singleton
    @Provides
    fun getAsyncAerospikeClient(
        @Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
        eventLoopSelector: javax.inject.Provider<EventLoopSelector>,
        client: javax.inject.Provider<AerospikeClient>,
    ) = AsyncAerospikeClient(client.get(), policy.eventLoops, eventLoopSelector)

    @Singleton
    @Provides
    fun getAerospikeClient(
        @Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy,
    ) = AerospikeClient(policy, *config.aerospikeHosts.toTypedArray())

    @Singleton
    @Provides
    @Named(ASYNC_AEROSPIKE_POLICY)
    fun getAsyncAerospikePolicy(tlsContextLoader: TlsContextLoader): ClientPolicy {
        // Being a singleton, this one policy instance backs every provider above.
        return config.getAsyncAerospikePolicy(tlsContextLoader)
    }

    companion object {
        const val ASYNC_AEROSPIKE_POLICY =
            "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"

        private val log = KotlinLogging.logger {}
    }
}
