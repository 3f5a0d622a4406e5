/*
 * Holds the Aerospike client settings read from JSON and turns them into client policies and seed
 * hosts. Call validate first: it rejects a config with no seeds and lets each optional section
 * check itself. getAerospikePolicy copies only the sections that are present onto a new
 * ClientPolicy, so anything left out keeps the client default. getAsyncAerospikePolicy builds on
 * that policy and adds Netty event loops, with a per-loop command limit taken from the connection
 * limit.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.Host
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
import kotlin.math.floor

/**
 * Timeouts not given in the config default to the values of a fresh WritePolicy.
 */
data class AerospikeClientConfig(

    @JsonProperty(required = true)
    @JsonDeserialize(using = AerospikeSeedsDeserializer::class)
    val seeds: Map<String, AerospikeClientSeedConfig> = emptyMap(),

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

    @JsonProperty("use-bool-bin")
    val useBoolBin: Boolean = false

    ) {

    /**
     * Null sections are skipped, so only the sections that are present are validated.
     */
    fun validate() {
        if (seeds.isEmpty()) {
            throw Exception("empty seeds - need to specify at least one seed node")
        }
        services?.validate()
        performance?.validate()
        credentials?.validate()
        tls?.validate()
    }

    /**
     * Each seed map key is used as the host name, along with that seed's TLS name and port.
     */
    fun getAerospikeHosts() = seeds.map { Host(it.key, it.value.tlsName, it.value.port) }

    fun getAerospikePolicy(tlsContextLoader: TlsContextLoader) = with(ClientPolicy()) {
        credentials?.let {
            user = it.username
            // The password is read from the file only when one is named, otherwise it stays null.
            password = it.passwordFile?.let { file -> readPassword(file) }
            authMode = it.authMode
        }
        tlsPolicy = this@AerospikeClientConfig.tls?.let { tls ->
            TlsPolicy().apply {
                context = tlsContextLoader.createClientSSLContext(tls)
                protocols = tls.protocols.toTypedArray()
                ciphers = tls.ciphers?.toTypedArray()
                revokeCertificates = tls.revokeCertificates?.toTypedArray()
                forLoginOnly = tls.loginOnly
            }
        }
        services?.let {
            ipMap = it.ipMap
            useServicesAlternate = it.useServicesAlternate
        }
        // The qualifier reads the config's own value, not the ClientPolicy field of the same name
        // that is in scope inside with.
        clusterName = this@AerospikeClientConfig.clusterName
        // Rack awareness is turned on only when a rack id is given.
        this@AerospikeClientConfig.rackId?.let {
            rackAware = true
            this.rackId = it
        }
        performance?.let {
            maxConnsPerNode = it.maxConnsPerNode
            connPoolsPerNode = it.connPoolsPerNode
        }

        return@with this
    }

    fun getAsyncAerospikePolicy(
        tlsContextLoader: TlsContextLoader,
        defaultEventLoopSize: Int = Runtime.getRuntime().availableProcessors()
    ) = getAerospikePolicy(tlsContextLoader).apply {
        val eventLoopSize = performance?.eventLoopSize ?: defaultEventLoopSize

        val eventPolicy = EventPolicy().apply {
            maxCommandsInProcess = getMaxCommandsInProcess(eventLoopSize)
        }

        // This uses Netty's epoll transport, so it needs the native epoll library, which exists
        // only on Linux.
        val group = EpollEventLoopGroup(eventLoopSize)

        eventLoops = NettyEventLoops(eventPolicy, group)
    }

    // Spreads the per-node connection limit over the event loops, never going below 5.
    private fun getMaxCommandsInProcess(eventLoopSize: Int): Int {
        val maxConns = performance?.maxConnsPerNode ?: ClientPolicy().maxConnsPerNode
        // With 100 connections and 8 loops, 100 / 8 = 12.5 rounds down to 12; with 32 loops the
        // result is 3, which is then raised to 5.
        var maxCommandsInProcess = floor(maxConns.toDouble() / eventLoopSize).toInt()
        if (maxCommandsInProcess < 5) {
            maxCommandsInProcess = 5
        }
        return maxCommandsInProcess
    }

    companion object {
        // Source of the default socket and total timeouts.
        private val policy = WritePolicy()
    }
}
