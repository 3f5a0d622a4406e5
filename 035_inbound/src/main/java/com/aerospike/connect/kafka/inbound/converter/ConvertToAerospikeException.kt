package com.aerospike.connect.kafka.inbound.converter

/**
 * Exception thrown if a value cannot be converted into an acceptable Aerospike type.
 */
class ConvertToAerospikeException : Exception {
    /**
     * Constructs an empty exception.
     */
    constructor() : super()

    /**
     * Constructs an exception with the given message.
     */
    constructor(message: String) : super(message)

    /**
     * Constructs an exception with the given cause.
     */
    constructor(cause: Exception) : super(cause)

    /**
     * Constructs an exception with the given message and cause.
     */
    constructor(message: String, cause: Exception) : super(message, cause)
}
