package com.aerospike.connect.kafka.inbound

/**
 * Exception thrown when an Aerospike record is malformed.
 */
class InvalidAerospikeRecordException : Exception {
    /**
     * Mirrors Exception, so a message, a cause or both can be given.
     */
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(cause: Exception) : super(cause)
    constructor(message: String, cause: Exception) : super(message, cause)
}
