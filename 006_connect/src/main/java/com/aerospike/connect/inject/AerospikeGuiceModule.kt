/*
 * Supplies the Aerospike client objects to Guice from one AerospikeClientConfig. The named async
 * ClientPolicy is built from the config and an SSLContextFactory. The event-loop selector, the
 * synchronous client and the async client are all derived from that policy. Each provider is a
 * singleton, so they share one policy and one client. configure sets the library-wide bool-bin
 * flag when the module is set up.
 */
package com.aerospike.connect.inject

import com.aerospike.client.AerospikeClient
import com.aerospike.client.Log
import com.aerospike.client.Value
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.aerospike.EventLoopSelector
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Named

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.inject.Provider

class AerospikeGuiceModule(private val config: AerospikeClientConfig) : AbstractModule() {
  override fun configure() {
    log.info { "Setting Aerospike Client UseBoolBin=${config.useBoolBin}" }
    // Value.UseBoolBin is a static setting of the client library, so it applies to every Value in
    // the process.
    Value.UseBoolBin = config.useBoolBin
  }

  @Provides
  @Inject
  @Singleton
  fun getEventLoopSelector(
    @Named(ASYNC_AEROSPIKE_POLICY)
    policy: ClientPolicy
  ): EventLoopSelector {
    return EventLoopSelector(policy.eventLoops)
  }

  @Provides
  @Singleton
  fun getAsyncAerospikeClient(
    @Named(ASYNC_AEROSPIKE_POLICY)
    policy: ClientPolicy,
    eventLoopSelector: Provider<EventLoopSelector>,
    client: Provider<AerospikeClient>
  ): AsyncAerospikeClient {
    // The async client and the selector both use the policy's event loops, so they select among
    // the same loops.
    return AsyncAerospikeClient(client.get(), policy.eventLoops, eventLoopSelector)
  }

  @Provides
  @Singleton
  fun getAerospikeClient(
    @Named(ASYNC_AEROSPIKE_POLICY)
    policy: ClientPolicy
  ): AerospikeClient {
    val hosts = config.getAerospikeHosts()

    // Client library logging is turned on at debug level only when this logger has trace enabled,
    // and before the client is built.
    if (log.isTraceEnabled) {
      Log.setCallbackStandard()
      Log.setLevel(Log.Level.DEBUG)
    }

    return AerospikeClient(policy, *hosts.toTypedArray())
  }

  @Provides
  @Singleton
  @Named(ASYNC_AEROSPIKE_POLICY)
  fun getAsyncAerospikePolicy(
    sslContextFactory: SSLContextFactory
  ): ClientPolicy {
    return config.getAsyncAerospikePolicy(sslContextFactory)
  }

  companion object {
    /**
     * Qualifier that links the policy provider to the other providers' ClientPolicy parameters.
     */
    const val ASYNC_AEROSPIKE_POLICY =
      "com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY"

    private val log = KotlinLogging.logger {}
  }
}
