package com.aerospike.connect.pulsar.inbound.exception

/**
 * A Pulsar record cannot be processed by the sink.
 */
class PulsarInboundException(message: String) : Exception(message)
