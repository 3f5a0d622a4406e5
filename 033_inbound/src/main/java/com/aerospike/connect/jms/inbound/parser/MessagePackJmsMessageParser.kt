/*
 * Decodes a JMS BytesMessage body as a MessagePack map using the named MessagePack Jackson mapper,
 * and wraps the map as a record. Jackson reads the body through an InputStream adapter instead of
 * a copied array.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.jms.inbound.JmsMessageFormat
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.name.Named
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.io.InputStream
import javax.jms.BytesMessage
import javax.jms.Message
import javax.jms.MessageEOFException

@Singleton
@JmsMessageFormat(name="msgpack")
class MessagePackJmsMessageParser @Inject constructor(
    @Named("com.aerospike.connect.serde.SerdeGuiceModule.messagePackMapper") private val objectMapper: ObjectMapper
) : JmsMessageParser {
    override fun parse(message: Message): IntermediateInboundRecord {
        if (message !is BytesMessage) {
            throw MessageParsingException("jms message should be of type BytesMessage, but is ${message.javaClass}")
        }
        try {
            // Streams the message body byte by byte, signalling end of body with -1.
            val inputStream = object : InputStream() {
                override fun read(): Int {
                    return try {
                        // Masking with 0xFF turns a signed byte such as -1 into 255, which keeps
                        // -1 free as the end-of-stream value that InputStream requires.
                        message.readByte().toInt() and 0xFF
                    } catch (ex: MessageEOFException) {
                        -1
                    }
                }
            }
            @Suppress("UNCHECKED_CAST")
            val value = objectMapper.readValue(inputStream, Map::class.java) as Map<String, Any>
            return MapIntermediateInboundRecord(value)
        } catch (ex: Exception) {
            // Malformed input gets a format-specific message; other errors, including JMS read
            // failures, are wrapped with their cause.
            when (ex) {
                is JsonMappingException, is JsonParseException -> throw MessageParsingException("message pack parsing failed", ex)
                else -> throw MessageParsingException(ex)
            }
        }
    }
}
