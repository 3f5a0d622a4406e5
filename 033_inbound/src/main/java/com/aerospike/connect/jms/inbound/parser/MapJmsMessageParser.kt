/*
 * Accepts only JMS MapMessages and passes the message itself to MapIntermediateInboundRecord, so
 * entries are read from the message on lookup or iteration rather than copied.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.jms.inbound.JmsMessageFormat
import jakarta.inject.Singleton
import javax.jms.MapMessage
import javax.jms.Message

@Singleton
@JmsMessageFormat(name="map")
class MapJmsMessageParser : JmsMessageParser {
    override fun parse(message: Message): IntermediateInboundRecord {
        if (message !is MapMessage) {
            throw MessageParsingException("jms message should be of type MapMessage, but is ${message.javaClass}")
        }
        return MapIntermediateInboundRecord(message)
    }
}
