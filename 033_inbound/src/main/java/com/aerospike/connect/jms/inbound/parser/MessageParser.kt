/*
 * Contract for turning one incoming message into an intermediate inbound record.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord

interface MessageParser<T> {
    @Throws(MessageParsingException::class)
    fun parse(message: T) : IntermediateInboundRecord
}
