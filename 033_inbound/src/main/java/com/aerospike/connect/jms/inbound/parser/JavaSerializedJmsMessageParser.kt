/*
 * Turns a JMS ObjectMessage into a map record whose entries are the public fields of the
 * deserialized object, keyed by field name.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.jms.inbound.JmsMessageFormat
import jakarta.inject.Singleton
import javax.jms.Message
import javax.jms.MessageFormatException
import javax.jms.ObjectMessage

@Singleton
@JmsMessageFormat(name="java-serialized")
class JavaSerializedJmsMessageParser : JmsMessageParser {
    override fun parse(message: Message): IntermediateInboundRecord {
        if (message !is ObjectMessage) {
            throw MessageParsingException("jms message should be of type ObjectMessage, but is ${message.javaClass}")
        }
        try {
            val obj = message.`object`
            // Maps each public field of the object to its value.
            val map = obj.javaClass.fields.associate { it.name to it.get(obj) }
            return MapIntermediateInboundRecord(map)
        } catch (ex: MessageFormatException) {
            throw MessageParsingException("java serialized parsing failed", ex)
        }
    }
}
