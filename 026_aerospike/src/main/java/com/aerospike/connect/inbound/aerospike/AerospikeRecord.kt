/*
 * Pairs an Aerospike key with its bins and an optional time-to-live.
 */
package com.aerospike.connect.inbound.aerospike

import com.aerospike.client.Bin
import com.aerospike.client.Key

data class AerospikeRecord(val key: Key, val bins: List<Bin>, val ttl: Int? = null)
