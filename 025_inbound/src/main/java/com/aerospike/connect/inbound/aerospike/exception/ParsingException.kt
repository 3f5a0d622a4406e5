/*
 * An Exception subclass that passes message and cause to Exception; isInvalidRecordException
 * counts it as an invalid-record error.
 */
package com.aerospike.connect.inbound.aerospike.exception

class ParsingException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(cause: Exception) : super(cause)
    constructor(message: String, cause: Exception) : super(message, cause)
}
