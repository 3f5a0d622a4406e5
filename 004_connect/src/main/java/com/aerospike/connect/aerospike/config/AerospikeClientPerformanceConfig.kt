/*
 * Holds the connection pool and event loop sizing read from configuration, with defaults derived
 * from the machine's core count, and checks their ranges in validate().
 */
package com.aerospike.connect.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.max
import kotlin.math.min

/**
 * The minConnsPerNode default reads maxConnsPerNode, so it depends on parameter order. On 8 cores
 * the defaults are max 100, event loops 8, pools 1 and min 4. On 128 cores the max becomes 128.
 */
data class AerospikeClientPerformanceConfig(
    @JsonProperty("max-connections-per-node")
    val maxConnsPerNode: Int = max(Runtime.getRuntime().availableProcessors(), MAX_CONNS_PER_NODE),
    @JsonProperty("event-loop-size")
    val eventLoopSize: Int = Runtime.getRuntime().availableProcessors(),
    @JsonProperty("connection-pools-per-node")
    val connPoolsPerNode: Int = 1,
    @JsonProperty("min-connections-per-node")
    val minConnsPerNode: Int = min(maxConnsPerNode, MIN_CONNS_PER_NODE)
) {
    companion object {
        const val MIN_CONNS_PER_NODE = 4
        const val MAX_CONNS_PER_NODE = 100
    }

    /**
     * Throws IllegalArgumentException at the first rule that fails. The last two rules keep the
     * event loop count and the minimum no larger than the maximum connection count.
     */
    fun validate() {
        require(maxConnsPerNode >= 1) { "max-connections-per-node should be >= 1" }
        require(minConnsPerNode >= 0) { "min-connections-per-node should be >= 0" }
        require(eventLoopSize >= 1) { "event-loop-size should be >= 1" }
        require(connPoolsPerNode >= 1) { "connection-pools-per-node should be >= 1" }
        require(eventLoopSize <= maxConnsPerNode) {
            "event-loop-size cannot be > max-connections-per-node"
        }
        require(minConnsPerNode <= maxConnsPerNode) {
            "min-connections-per-node ($minConnsPerNode) should be <= max-connections-per-node ($maxConnsPerNode)"
        }
    }

}
