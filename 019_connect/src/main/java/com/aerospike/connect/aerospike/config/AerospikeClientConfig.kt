/*
 * Binds the Aerospike client section of the connector configuration, with Jackson, and turns it
 * into client objects. validate() rejects an empty seed map and runs the checks of each nested
 * section that is present. getAerospikePolicy copies each optional section into a new
 * ClientPolicy. getAsyncAerospikePolicy builds on that policy and adds Netty event loops. Neither
 * policy builder re-runs validate.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.Host
import com.aerospike.client.async.EventLoops
import com.aerospike.client.async.EventPolicy
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.client.policy.TlsPolicy
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.TlsContextLoader
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.netty.channel.epoll.EpollEventLoopGroup

data class AerospikeClientConfig(
    @JsonProperty(required = true)
    @JsonDeserialize(using = AerospikeSeedsDeserializer::class)
    val seeds: Map<String, AerospikeClientSeedConfig> = mapOf(),
    val credentials: AerospikeClientCredentialsConfig? = null,
    val services: AerospikeClientServicesConfig? = null,
    @JsonProperty("cluster-name")
    val clusterName: String? = null,
    val performance: AerospikeClientPerformanceConfig? = null,
    @JsonProperty("rack-id")
    val rackId: Int? = null,
    val tls: AerospikeClientTlsConfig? = null,
    @JsonProperty("socket-timeout")
    val socketTimeout: Int = policy.socketTimeout,
    @JsonProperty("total-timeout")
    val totalTimeout: Int = policy.totalTimeout,
) {

    companion object {
        /**
         * Shared instance, used only so the two timeout fields default to the client's own
         * WritePolicy defaults when the configuration leaves them out.
         */
        private val policy = WritePolicy()
    }

    fun validate() {
        // Seeds are the only required content; nested sections are checked only when they are
        // present.
        if (seeds.isEmpty()) {
            throw Exception("empty seeds - need to specify at least one seed node")
        }

        services?.validate()

        performance?.validate()

        credentials?.validate()

        tls?.validate()
    }

    fun getAerospikeHosts(): List<Host> {
        // Each map key becomes the host name, and the seed supplies its TLS name and port; the
        // list follows the map's iteration order.
        return seeds.map { (key, seed) ->
            Host(
                key,
                seed.tlsName,
                seed.port
            )
        }
    }

    fun getAerospikePolicy(): ClientPolicy {
        val clientPolicy = ClientPolicy()

        if (credentials != null) {
            clientPolicy.user = credentials.username
            // The password file is read on every call, so changes to the file are picked up and a
            // read failure propagates to the caller.
            clientPolicy.password = readPassword(credentials.passwordFile)
            clientPolicy.authMode = credentials.authMode
        }

        // Without a tls section the policy has no TlsPolicy, so connections are made without TLS.
        clientPolicy.tlsPolicy = if (tls != null) {
            TlsPolicy().apply {
                context = TlsContextLoader.createSSLContext(tls)

                protocols = tls.protocols.toTypedArray()
                ciphers = tls.ciphers?.toTypedArray()
                revokeCertificates = tls.revokeCertificates?.toTypedArray()

                forLoginOnly = tls.loginOnly
            }
        } else {
            null
        }

        if (services != null) {
            clientPolicy.ipMap = services.ipMap
            clientPolicy.useServicesAlternate = services.useServicesAlternate
        }

        clientPolicy.clusterName = clusterName

        if (rackId != null) {
            // Rack awareness is switched on only when a rack id is configured; otherwise the
            // ClientPolicy defaults stay.
            clientPolicy.rackAware = true
            clientPolicy.rackId = rackId
        }

        if (performance != null) {
            clientPolicy.maxConnsPerNode = performance.maxConnsPerNode
            clientPolicy.connPoolsPerNode = performance.connPoolsPerNode
        }

        return clientPolicy
    }

    fun getAsyncAerospikePolicy(defaultEventLoopSize: Int = Runtime.getRuntime().availableProcessors()): ClientPolicy {
        val clientPolicy = getAerospikePolicy()

        // Falls back to the caller's value, which defaults to the number of available processors.
        val eventLoopSize: Int = performance?.eventLoopSize ?: defaultEventLoopSize

        val eventPolicy = EventPolicy()
        eventPolicy.maxCommandsInProcess = getMaxCommandsInProcess(eventLoopSize)

        // Each call creates a new native epoll group with its own threads, which only works where
        // Netty's epoll transport is available.
        val group = EpollEventLoopGroup(eventLoopSize)
        val eventLoops: EventLoops = NettyEventLoops(eventPolicy, group)
        clientPolicy.eventLoops = eventLoops

        return clientPolicy
    }

    // Spreads the per-node connection limit over the event loops, with a lower bound.
    private fun getMaxCommandsInProcess(eventLoopSize: Int): Int {
        val maxCommandsInProcessDefault = 5
        // Without a performance section, the ClientPolicy default connection limit is used.
        val maxConns = (performance?.maxConnsPerNode ?: ClientPolicy().maxConnsPerNode).toDouble()

        // For example, 100 connections over 8 loops gives floor(12.5) = 12, while 300 over 64
        // gives 4, which the next line raises to 5.
        val maxCommandsInProcessCalculated: Int = Math.floor(maxConns / eventLoopSize).toInt()

        return if (maxCommandsInProcessCalculated < maxCommandsInProcessDefault) maxCommandsInProcessDefault else maxCommandsInProcessCalculated
    }
}
