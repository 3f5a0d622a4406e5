package com.aerospike.connect.inbound.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Configuration of Aerospike client performance.
 *
 * @property maxConnsPerNode The maximum number of synchronous connections allowed per server node.
 * @property eventLoopSize Event loop size.
 * @property connPoolsPerNode Number of synchronous connection pools per node.
 */
data class AerospikeClientPerformanceConfig(
    @JsonProperty("max-connections-per-node") val maxConnsPerNode: Int = 300,
    @JsonProperty("event-loop-size") val eventLoopSize: Int = Runtime.getRuntime().availableProcessors(),
    @JsonProperty("connection-pools-per-node") val connPoolsPerNode: Int = 1
) {
    /**
     * Each setting must be at least 1, and an event loop size of at least 1 also keeps the
     * per-loop command split from dividing by zero.
     */
    fun validate() {

        if (maxConnsPerNode < 1) {
            throw Exception("max connections per node should be >= 1")
        }

        if (eventLoopSize < 1) {
            throw Exception("event loop size should be >= 1")
        }

        if (connPoolsPerNode < 1) {
            throw Exception("connection pools per node should be >= 1")
        }
    }
}
