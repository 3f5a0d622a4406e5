/*
 * Parses the text of a JMS TextMessage as a JSON object with the injected Jackson mapper and wraps
 * the resulting map as a record.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.jms.inbound.JmsMessageFormat
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.inject.Inject
import jakarta.inject.Singleton
import javax.jms.Message
import javax.jms.TextMessage

@Singleton
@JmsMessageFormat(name="json")
class JsonJmsMessageParser @Inject constructor(
    private val objectMapper: ObjectMapper
) : JmsMessageParser {
    override fun parse(message: Message): IntermediateInboundRecord {
        if (message !is TextMessage) {
            throw MessageParsingException("jms message should be of type TextMessage, but is ${message.javaClass}")
        }
        try {
            @Suppress("UNCHECKED_CAST")
            val value = objectMapper.readValue(message.text, Map::class.java) as Map<String, Any>
            return MapIntermediateInboundRecord(value)
        } catch (ex: Exception) {
            // Jackson syntax and mapping errors get a descriptive message; any other failure, such
            // as the provider failing to return the text, is wrapped with only its cause.
            when (ex) {
                is JsonMappingException, is JsonParseException -> throw MessageParsingException("json parsing failed", ex)
                else -> throw MessageParsingException(ex)
            }
        }
    }
}
