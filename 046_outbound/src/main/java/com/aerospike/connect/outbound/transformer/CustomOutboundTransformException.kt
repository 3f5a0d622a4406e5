package com.aerospike.connect.outbound.transformer

/**
 * Indicates there was a processing error while trying to transform from Aerospike record
 * to external data format.
 *
 * This exception should be thrown to indicate there was a processing error with the record.
 * If the record is considered permanently lost then retry should not be attempted.
 * If it should be included in the retry attempt it should not be wrapped in this
 * exception type.
 */
class CustomOutboundTransformException : Exception {
    /**
     * Creates a new exception with null as its detail message.
     */
    constructor() : super()

    /**
     * Creates a new exception with the specified detail message.
     */
    constructor(message: String) : super(message)

    /**
     * Creates a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString())
     */
    constructor(cause: Exception) : super(cause)

    /**
     * Creates a new exception with the specified detail message and cause.
     */
    constructor(message: String, cause: Exception) : super(message, cause)
}
