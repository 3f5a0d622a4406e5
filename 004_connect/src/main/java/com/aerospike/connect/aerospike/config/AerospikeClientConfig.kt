/*
 * Holds the connector's parsed Aerospike client settings and turns them into the client's seed
 * Host list and ClientPolicy objects. validate() checks the seed map and then runs the check of
 * each sub-config that is present. getAsyncAerospikePolicy() builds the shared base policy through
 * getAerospikePolicy(). It then attaches Netty epoll event loops, whose per-loop command cap comes
 * from getMaxCommandsInProcess(). The performance section sizes both the connection pools and the
 * event loops, so a change there affects both.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.Host
import com.aerospike.client.async.EventPolicy
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.client.policy.TlsPolicy
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.io.readPassword
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.tls.reload.SSLContextFactory
import io.netty.channel.epoll.EpollEventLoopGroup
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import kotlin.math.min

/**
 * Seeds are keyed by host name. The socket and total timeouts default to the values of a fresh
 * WritePolicy held in the companion object.
 */
data class AerospikeClientConfig(
    @JsonProperty(required = true)
    @JsonDeserialize(using = AerospikeSeedsDeserializer::class)
    val seeds: Map<String, AerospikeClientSeedConfig> = mapOf(),
    val credentials: AerospikeClientCredentialsConfig? = null,
    val services: AerospikeClientServicesConfig? = null,
    @JsonProperty("cluster-name")
    val clusterName: String? = null,
    @JsonProperty("performance")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    val performance: AerospikeClientPerformanceConfig? = AerospikeClientPerformanceConfig(),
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
    companion object {
        private val policy = WritePolicy()
    }

    /**
     * Throws on the first problem found. An empty seed map is checked first, then the services,
     * performance, credentials and tls checks run in that order. Sub-configs that are absent are
     * skipped.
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

    fun getAerospikeHosts(): List<Host> {
        // Each map key becomes the host name, paired with that seed's TLS name and port.
        return seeds.map { Host(it.key, it.value.tlsName, it.value.port) }
    }

    private fun getAerospikePolicy(sslContextFactory: SSLContextFactory): ClientPolicy {
        val newPolicy = ClientPolicy()

        if (credentials != null) {
            newPolicy.user = credentials.username
            // A password file wins over an inline password when both are set.
            newPolicy.password = if (credentials.passwordFile != null) {
                readPassword(credentials.passwordFile)
            } else {
                credentials.password
            }
            newPolicy.authMode = credentials.authMode
        }

        // Without a tls section no TlsPolicy is set on the client policy.
        newPolicy.tlsPolicy = tls?.let { certTlsConfig ->
            TlsPolicy().apply {
                context = sslContextFactory.createClientContext(certTlsConfig)
                protocols = certTlsConfig.protocols.toTypedArray()
                ciphers = certTlsConfig.ciphers?.toTypedArray()
                revokeCertificates = certTlsConfig.revokeCertificates?.toTypedArray()
                forLoginOnly = certTlsConfig.loginOnly
            }
        }

        if (services != null) {
            newPolicy.ipMap = services.ipMap
            newPolicy.useServicesAlternate = services.useServicesAlternate
        }

        newPolicy.clusterName = clusterName

        // Giving a rack id also switches rack awareness on. With no rack id, the policy's own rack
        // defaults are left as they are.
        if (rackId != null) {
            newPolicy.rackAware = true
            newPolicy.rackId = rackId
        }

        // The same min and max counts size both the synchronous and the async pools. For example,
        // a max of 100 sets both maxConnsPerNode and asyncMaxConnsPerNode to 100.
        if (performance != null) {
            newPolicy.minConnsPerNode = performance.minConnsPerNode
            newPolicy.asyncMinConnsPerNode = performance.minConnsPerNode
            newPolicy.maxConnsPerNode = performance.maxConnsPerNode
            newPolicy.asyncMaxConnsPerNode = performance.maxConnsPerNode
            newPolicy.connPoolsPerNode = performance.connPoolsPerNode
        }

        // The app id is the connector name without its aerospike- prefix, then a dash, then the
        // connector version.
        newPolicy.appId = AboutConnector.name.removePrefix("aerospike-") + "-" + AboutConnector.version

        return newPolicy
    }

    fun getAsyncAerospikePolicy(sslContextFactory: SSLContextFactory): ClientPolicy {
        val numCores = Runtime.getRuntime().availableProcessors()
        // Only used when there is no performance section, because eventLoopSize always has a value
        // otherwise. In that case the size is the core count capped at 100, so 8 cores give 8
        // loops.
        val defaultEventLoopSize = min(numCores, performance?.maxConnsPerNode ?: 100)

        val newPolicy = getAerospikePolicy(sslContextFactory)

        // An AerospikeAsyncClient always needs an event loops policy.
        val finalEventLoopSize = performance?.eventLoopSize ?: defaultEventLoopSize
        val eventPolicy = EventPolicy()
        // The cap is computed from the final loop size, so the loops together stay near the
        // per-node connection limit.
        eventPolicy.maxCommandsInProcess = getMaxCommandsInProcess(finalEventLoopSize)
        newPolicy.eventLoops =
            NettyEventLoops(
                eventPolicy,
                EpollEventLoopGroup(finalEventLoopSize)
            )

        return newPolicy
    }

    /**
     * Splits the per-node connection limit across the event loops, rounding down, with a floor of
     * 5. For example, 100 connections over 8 loops give 12, while 16 over 8 give 2, which is
     * raised to 5. Without a performance section the limit comes from a default ClientPolicy.
     */
    private fun getMaxCommandsInProcess(eventLoopSize: Int): Int {
        val policy = ClientPolicy()
        val maxConnsPerNode = performance?.maxConnsPerNode ?: policy.maxConnsPerNode
        val maxCommandsInProcess: Int = (maxConnsPerNode / eventLoopSize.toDouble()).toInt()
        if (maxCommandsInProcess < 5) {
            return 5
        }
        return maxCommandsInProcess
    }
}
