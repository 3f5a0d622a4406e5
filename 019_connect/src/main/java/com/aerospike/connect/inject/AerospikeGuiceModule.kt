/*
 * Supplies singleton Aerospike clients and their policies to Guice from one AerospikeClientConfig.
 * Each client provider receives its policy through a named qualifier, so the synchronous and async
 * clients can be configured separately while connecting to the same host list.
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

class AerospikeGuiceModule : AbstractModule {
    private val config: AerospikeClientConfig

    constructor(config: AerospikeClientConfig) {
        this.config = config
    }

    @Singleton
    @Provides
    fun getAsyncAerospikeClient(@Named(ASYNC_AEROSPIKE_POLICY) policy: ClientPolicy): AsyncAerospikeClient {
        val hosts = config.aerospikeHosts.toTypedArray()
        // The async client wraps its own synchronous client built with the async policy, and
        // reuses that policy's event loops.
        val delegate = AerospikeClient(policy, *hosts)
        val eventLoops = policy.eventLoops
        return AsyncAerospikeClient(delegate, eventLoops, null)
    }

    @Singleton
    @Provides
    fun getAerospikeClient(@Named(AEROSPIKE_POLICY) policy: ClientPolicy): AerospikeClient {
        val hosts = config.aerospikeHosts.toTypedArray()
        return AerospikeClient(policy, *hosts)
    }

    @Singleton
    @Provides
    @Named(ASYNC_AEROSPIKE_POLICY)
    fun getAsyncAerospikePolicy(): ClientPolicy {
        return config.getAsyncAerospikePolicy()
    }

    @Singleton
    @Provides
    @Named(AEROSPIKE_POLICY)
    fun getAerospikePolicy(): ClientPolicy {
        return config.aerospikePolicy
    }

    companion object {
        /**
         * Qualifier names that tie each policy provider to the client provider that asks for it.
         */
        const val ASYNC_AEROSPIKE_POLICY = "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"
        const val AEROSPIKE_POLICY = "com.aerospike.connect.inject.AerospikeGuiceModule.AEROSPIKE_POLICY"
    }
}
