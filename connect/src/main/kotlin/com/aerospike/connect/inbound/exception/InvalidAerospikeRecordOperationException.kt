package com.aerospike.connect.inbound.exception

/**
 * The Aerospike operation a message was transformed to cannot be executed.
 */
class InvalidAerospikeRecordOperationException(message: String) : Exception(message)
