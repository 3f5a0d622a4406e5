package com.aerospike.connect.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig

/**
 * The configuration of an inbound connector: the Aerospike cluster written to and the sources (topics) read.
 */
interface InboundConfig<T : InboundSourceConfig> {
    val aerospikeClientConfig: AerospikeClientConfig
    val topics: Map<String, T>
}
