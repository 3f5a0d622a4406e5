/*
 * Carries a per-channel record limit and the sequence id of its event.
 */
package com.aerospike.connect.outbound.tcp.pipeline

data class MaxConcurrentRecords(val max: Int, val id: Long)
