/*
 * Parse error raised when fewer bytes arrive than expected, so (4, 2) gives a message that reports
 * both counts.
 */
package com.aerospike.connect.outbound.parser

class InsufficientBufferException : ParseException {
    constructor() : super()
    constructor(bytesExpected: Int, bytesReceived: Int) : super(
        "expected to read $bytesExpected bytes of data, received $bytesReceived bytes"
    )

    companion object {
        private const val serialVersionUID = -1523695093486723420L
    }
}
