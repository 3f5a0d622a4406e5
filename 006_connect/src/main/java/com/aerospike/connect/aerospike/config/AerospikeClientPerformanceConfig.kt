package com.aerospike.connect.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Client tuning settings. Absent keys take defaults, and the event loop size defaults to the
 * number of available processors.
 */
data class AerospikeClientPerformanceConfig(
    /**
     * The max number of connections per node in the Aerospike client
     */
    @JsonProperty("max-connections-per-node")
    val maxConnsPerNode: Int = 100,
    /**
     * The event loop size used by the Aerospike client
     */
    @JsonProperty("event-loop-size")
    val eventLoopSize: Int = Runtime.getRuntime().availableProcessors(),
    /**
     * The number of connection pools used per node in the Aerospike client
     */
    @JsonProperty("connection-pools-per-node")
    val connPoolsPerNode: Int = 1
) {
    /**
     * Each setting must be at least 1. The first zero or negative value found throws.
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
