/*
 * Turns a Jackson-built configuration of seeds, credentials, TLS, services, rack and performance
 * settings into an Aerospike host list and ClientPolicy. Call validate() before building anything:
 * it rejects empty seeds and then checks each nested block that is present.
 * getAsyncAerospikePolicy starts from the private getAerospikePolicy and adds Netty epoll event
 * loops. The per-loop command limit for those loops comes from connections per node divided by
 * loop count. The default timeouts are read from one shared WritePolicy in the companion object.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.Host
import com.aerospike.client.async.EventPolicy
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.client.policy.TlsPolicy
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.aerospike.shaded.io.netty.channel.epoll.EpollEventLoopGroup
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import kotlin.math.floor

data class AerospikeClientConfig @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonDeserialize(using = AerospikeSeedsDeserializer::class)
    @JsonProperty(required = true)
    val seeds: Map<String, AerospikeClientSeedConfig> = emptyMap(),

    val credentials: AerospikeClientCredentialsConfig? = null,

    val services: AerospikeClientServicesConfig? = null,

    @JsonProperty("cluster-name") val clusterName: String? = null,

    val performance: AerospikeClientPerformanceConfig? = null,

    @JsonProperty("rack-id") val rackId: Int? = null,

    val tls: AerospikeClientTlsConfig? = null,

    @JsonProperty("socket-timeout")
    val socketTimeout: Int = policy.socketTimeout,

    @JsonProperty("total-timeout")
    val totalTimeout: Int = policy.totalTimeout,

    @JsonProperty("use-bool-bin")
    val useBoolBin: Boolean = false,
) {
    /**
     * Throws a plain Exception at the first failed check, so later blocks are not checked; blocks
     * left null are skipped.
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
     * AerospikeClientSeedConfig Map is given with the following format:
     *
     * aerospike_host1:3000
     * aerospike_host2:3001
     * aerospike_host3:3002
     *
     * This function converts it to this format:
     *
     * Host1(name=aerospike_host1, port=3000)
     * Host2(name=aerospike_host2, port=3001)
     * Host3(name=aerospike_host3, port=3002)
     *
     */
    fun getAerospikeHosts(): List<Host> {
        // Each map key becomes the host name; the TLS name and port come from that key's seed
        // config.
        return seeds.map { (key, value) -> Host(key, value.tlsName, value.port) }
    }

    /**
     * Fields that no config block sets keep the values of a fresh ClientPolicy.
     */
    private fun getAerospikePolicy(sslContextFactory: SSLContextFactory): ClientPolicy {
        val clientPolicy = ClientPolicy()

        credentials?.let {
            clientPolicy.user = credentials.username
            // A password file, when given, takes precedence over the inline password.
            clientPolicy.password =
                if (credentials.passwordFile != null) readPassword(credentials.passwordFile)
                else credentials.password
            clientPolicy.authMode = credentials.authMode
        }

        // With no tls block this yields null, so the policy's tlsPolicy is explicitly cleared.
        val policy = tls?.let { tlsConfig ->
            TlsPolicy().also { tlsPolicy ->
                tlsPolicy.context = sslContextFactory.createClientContext(tlsConfig)
                tlsPolicy.protocols = tlsConfig.protocols.toTypedArray()
                tlsPolicy.ciphers = tlsConfig.ciphers?.toTypedArray()
                tlsPolicy.revokeCertificates = tlsConfig.revokeCertificates?.toTypedArray()
                tlsPolicy.forLoginOnly = tlsConfig.loginOnly
            }
        }
        clientPolicy.tlsPolicy = policy

        services?.let {
            clientPolicy.ipMap = services.ipMap
            clientPolicy.useServicesAlternate = services.useServicesAlternate
        }

        clientPolicy.clusterName = clusterName

        // Giving a rack id also turns on rack awareness; without one, both keep their defaults.
        rackId?.let {
            clientPolicy.rackAware = true
            clientPolicy.rackId = rackId
        }

        performance?.let {
            clientPolicy.maxConnsPerNode = performance.maxConnsPerNode
            clientPolicy.connPoolsPerNode = performance.connPoolsPerNode
        }

        return clientPolicy
    }

    /**
     * defaultEventLoopSize applies only when the performance block is absent, since that block has
     * its own default loop size.
     */
    fun getAsyncAerospikePolicy(
        sslContextFactory: SSLContextFactory,
        defaultEventLoopSize: Int = Runtime.getRuntime().availableProcessors()
    ): ClientPolicy {
        val clientPolicy = getAerospikePolicy(sslContextFactory)
        val eventLoopSize = performance?.eventLoopSize ?: defaultEventLoopSize
        val eventPolicy = EventPolicy().apply {
            maxCommandsInProcess = getMaxCommandsInProcess(eventLoopSize)
        }
        // One epoll event loop thread group is sized to eventLoopSize and shared by every loop in
        // NettyEventLoops.
        val group = EpollEventLoopGroup(eventLoopSize)
        val eventLoops = NettyEventLoops(eventPolicy, group)
        clientPolicy.eventLoops = eventLoops
        return clientPolicy
    }

    /**
     * Example: 100 connections over 8 loops gives floor(12.5) = 12, while 100 over 32 loops gives
     * 3, which is raised to the minimum of 5.
     */
    private fun getMaxCommandsInProcess(eventLoopSize: Int): Int {
        // Without a performance block, the default maxConnsPerNode of a fresh ClientPolicy is
        // used.
        val maxConns = performance?.maxConnsPerNode?.toDouble() ?: ClientPolicy().maxConnsPerNode.toDouble()
        val maxCommandsInProcess = floor(maxConns / eventLoopSize).toInt()
        return if (maxCommandsInProcess < 5) {
            5
        } else {
            maxCommandsInProcess
        }
    }

    companion object {
        /**
         * This instance is only read for default socket and total timeouts in the constructor.
         */
        private val policy = WritePolicy()
    }
}
