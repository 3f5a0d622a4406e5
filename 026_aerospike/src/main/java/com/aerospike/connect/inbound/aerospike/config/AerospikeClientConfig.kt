package com.aerospike.connect.inbound.aerospike.config

import com.aerospike.client.Host
import com.aerospike.client.async.EventPolicy
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.client.policy.TlsPolicy
import com.aerospike.connect.io.readPassword
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.netty.channel.epoll.EpollEventLoopGroup
import kotlin.math.floor

/**
 * Configuration of the Aerospike client.
 *
 * @property seeds Aerospike seed hosts.
 * @property credentials Aerospike credentials configuration.
 * @property services Aerospike services configuration.
 * @property clusterName Aerospike cluster name.
 * @property performance Aerospike performance configuration.
 * @property rackId Aerospike rack ID.
 * @property tls Aerospike TLS configuration.
 */
data class AerospikeClientConfig(
    @JsonProperty(required = true)
    @JsonDeserialize(using = AerospikeSeedsDeserializer::class)
    val seeds: Map<String, AerospikeClientSeedConfig> = mapOf(),
    val credentials: AerospikeClientCredentialsConfig? = null,
    val services: AerospikeClientServicesConfig? = null,
    @JsonProperty("cluster-name") val clusterName: String? = null,
    val performance: AerospikeClientPerformanceConfig? = null,
    @JsonProperty("rack-id") val rackId: Int? = null,
    val tls: AerospikeClientTlsConfig? = null
) {
    /**
     * Validate the configuration and throw exception when needed.
     */
    fun validate() {

        // The required flag does not stop an empty seeds map, so it is rejected here.
        if (seeds.isEmpty()) {
            throw Exception("empty seeds - need to specify at least one seed node")
        }

        // Each optional section is validated only when it is present.
        services?.validate()
        performance?.validate()
        credentials?.validate()
        tls?.validate()
    }

    /**
     * Get client hosts from configuration.
     *
     * @return Client hosts.
     */
    val aerospikeHosts: List<Host>
        get() = seeds.map { (name, seed) ->
            Host(name, seed.tlsName, seed.port)
        }

    /**
     * Get client policy from configuration.
     *
     * @return Client policy.
     */
    val aerospikePolicy: ClientPolicy
        get() {
            val clientPolicy = ClientPolicy()

            if (credentials != null) {
                clientPolicy.user = credentials.username
                // The password file is read again each time the policy is built.
                clientPolicy.password = readPassword(credentials.passwordFile)
                clientPolicy.authMode = credentials.authMode
            }

            clientPolicy.tlsPolicy = if (tls != null) {
                TlsPolicy().apply {
                    context = TlsContextLoader.createSSLContext(tls as TlsConfig)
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
                // Rack awareness is switched on only when a rack ID is configured.
                clientPolicy.rackAware = true
                clientPolicy.rackId = rackId
            }

            if (performance != null) {
                clientPolicy.maxConnsPerNode = performance.maxConnsPerNode
                clientPolicy.connPoolsPerNode = performance.connPoolsPerNode
            }

            return clientPolicy
        }

    /**
     * Get async client policy from configuration.
     *
     * @return Async client policy.
     */
    fun getAsyncAerospikePolicy(
        defaultEventLoopSize: Int = Runtime.getRuntime().availableProcessors()
    ): ClientPolicy {
        // The getter builds a new ClientPolicy on every access, so setting event loops here leaves
        // policies handed to other callers untouched.
        val clientPolicy = aerospikePolicy

        val eventLoopSize = performance?.eventLoopSize ?: defaultEventLoopSize

        val eventPolicy = EventPolicy().apply {
            maxCommandsInProcess = getMaxCommandsInProcess(eventLoopSize)
        }

        // Epoll is a native Linux transport, and each call starts a new group of eventLoopSize
        // threads.
        val group = EpollEventLoopGroup(eventLoopSize)

        val eventLoops = NettyEventLoops(eventPolicy, group)

        clientPolicy.eventLoops = eventLoops

        return clientPolicy
    }

    /**
     * Get max commands in process, the max connections per node spread
     * over the event loops, at least 1.
     */
    private fun getMaxCommandsInProcess(eventLoopSize: Int): Int {
        val maxConns = (performance?.maxConnsPerNode ?: ClientPolicy().maxConnsPerNode).toDouble()
        // Spreads the per-node connection limit over the event loops, e.g. 300 connections over 8
        // loops gives floor(37.5) = 37 commands per loop.
        val maxCommandsInProcess = floor(maxConns / eventLoopSize).toInt()
        // When there are more loops than connections the result floors to 0, e.g. 300 over 400, so
        // it is clamped to 1 to let each loop still run a command.
        return if (maxCommandsInProcess < 1) 1 else maxCommandsInProcess
    }
}
