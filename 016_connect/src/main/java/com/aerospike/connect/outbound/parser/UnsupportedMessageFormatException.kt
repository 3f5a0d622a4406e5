/*
 * Parse exception that always carries a message and has no cause.
 */
package com.aerospike.connect.outbound.parser

class UnsupportedMessageFormatException(message: String) :
    ParseException(message) {

    companion object {
        private const val serialVersionUID: Long = -7919978810836440468L
    }
}
