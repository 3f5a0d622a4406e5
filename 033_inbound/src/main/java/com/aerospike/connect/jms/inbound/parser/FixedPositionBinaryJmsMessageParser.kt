/*
 * Decodes a JMS BytesMessage whose body holds fields at fixed positions into a map record.
 * Configured fields are read in offset order because the body is a forward-only stream. For each
 * field, bytes before its offset are discarded, and then exactly its configured length is read.
 * Each value is converted by type using the configured byte order or character encoding.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.io.readInteger
import com.aerospike.connect.jms.inbound.JmsMessageFormat
import com.aerospike.connect.jms.inbound.config.FixedPositionBinaryFormatConfig
import com.aerospike.connect.jms.inbound.config.FixedPositionBinaryFormatConfig.Type
import jakarta.inject.Inject
import jakarta.inject.Singleton
import javax.jms.BytesMessage
import javax.jms.Message

@Singleton
@JmsMessageFormat(name="fixed-position-binary")
class FixedPositionBinaryJmsMessageParser @Inject constructor(
    private val config: FixedPositionBinaryFormatConfig
) : JmsMessageParser {
    /**
     * Sorted once at construction, since bytes already consumed from the message cannot be
     * revisited.
     */
    private val sortedFields = config.fields.entries.sortedBy { it.value.offset }

    override fun parse(message: Message): IntermediateInboundRecord {
        if (message !is BytesMessage) {
            throw MessageParsingException("jms message should be of type BytesMessage, but is ${message.javaClass}")
        }
        val size = message.bodyLength
        var pos = 0
        val fields = LinkedHashMap<String, Any?>()
        for ((name, fieldConfig) in sortedFields) {
            // Throw away any skipped bytes.
            while (pos < fieldConfig.offset && pos < size) {
                message.readByte()
                pos++
            }
            // Example: a 10-byte body with pos 8 and length 4 gives 12 > 10, so parsing fails
            // instead of reading a short array.
            if (pos + fieldConfig.length > size) {
                throw MessageParsingException("insufficient bytes for field " + name
                        + " - expected " + fieldConfig.length
                        + ", found " + (size - pos) + " bytes")
            }
            val bytes = ByteArray(fieldConfig.length)
            message.readBytes(bytes)
            pos += fieldConfig.length
            val value = when (fieldConfig.type) {
                Type.BYTES -> bytes
                Type.INT -> readInteger(bytes, byteOrder = config.numberByteOrder)
                Type.STRING -> String(bytes, config.characterEncoding)
            }
            fields[name] = value
        }
        return MapIntermediateInboundRecord(fields)
    }
}
