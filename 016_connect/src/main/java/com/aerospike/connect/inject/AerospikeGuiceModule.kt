/*
 * Guice module that builds Aerospike clients from one AerospikeClientConfig. It provides two named
 * ClientPolicy singletons. Each client provider takes the matching policy by name and connects to
 * the configured hosts. The async client wraps a plain AerospikeClient together with the async
 * policy's event loops.
 */
package com.aerospike.connect.inject

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Named

import javax.inject.Singleton

class AerospikeGuiceModule(private val config: AerospikeClientConfig ) : AbstractModule() {

    @Singleton
    @Provides
    fun getAsyncAerospikeClient(@Named(ASYNC_AEROSPIKE_POLICY)policy: ClientPolicy): AsyncAerospikeClient {
        // This provider and getAerospikeClient each construct their own AerospikeClient, so the
        // async wrapper and the plain client are separate instances.
        val aerospikeClient = AerospikeClient(policy, *config.aerospikeHosts.toTypedArray())
        return AsyncAerospikeClient(aerospikeClient, policy.eventLoops)
    }

    @Singleton
    @Provides
    fun getAerospikeClient(@Named(AEROSPIKE_POLICY) policy: ClientPolicy): AerospikeClient {
        return AerospikeClient(policy, *config.aerospikeHosts.toTypedArray())
    }

    @Singleton
    @Provides
    @Named(ASYNC_AEROSPIKE_POLICY)
    fun getAsyncAerospikePolicy() = config.getAsyncAerospikePolicy()

    @Singleton
    @Provides
    @Named(AEROSPIKE_POLICY)
    fun getAerospikePolicy() = config.aerospikePolicy

    companion object {
        const val ASYNC_AEROSPIKE_POLICY = "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"
        const val AEROSPIKE_POLICY = "com.aerospike.connect.inject.AerospikeGuiceModule.AEROSPIKE_POLICY"
    }
}
