/*
 * Exception type that convert throws, wrapping whatever exception arose while converting a record.
 */
package com.aerospike.connect.kafka.inbound.converter

class ParsingException : java.lang.Exception {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(cause: Exception) : super(cause)
    constructor(message: String, cause: Exception) : super(message, cause)
}
