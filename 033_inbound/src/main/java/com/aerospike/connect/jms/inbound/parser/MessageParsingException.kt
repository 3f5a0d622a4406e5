/*
 * Signals a message of the wrong type or one that cannot be decoded.
 */
package com.aerospike.connect.jms.inbound.parser

class MessageParsingException : Exception {
    constructor(): super()
    constructor(message: String): super(message)
    constructor(cause: Exception): super(cause)
    constructor(message: String, cause: Exception): super(message, cause)
}
