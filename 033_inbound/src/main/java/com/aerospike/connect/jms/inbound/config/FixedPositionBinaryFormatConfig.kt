/*
 * Describes a fixed-position binary message format: named fields that each take a byte range, plus
 * a byte order for numbers and an encoding for strings, both read through the two custom
 * deserializers. validate() first checks that no two fields overlap, then checks each field's own
 * bounds.
 */
package com.aerospike.connect.jms.inbound.config

import com.aerospike.connect.jms.inbound.JmsMessageFormat
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.nio.ByteOrder
import java.nio.charset.Charset

@JmsMessageFormat(name = "fixed-position-binary")
data class FixedPositionBinaryFormatConfig(
    val fields: Map<String, FieldConfig> = emptyMap(),
    @JsonProperty("number-byte-order") @JsonDeserialize(using = ByteOrderDeserializer::class) val numberByteOrder: ByteOrder = ByteOrder.BIG_ENDIAN,
    @JsonProperty("character-encoding") @JsonDeserialize(using = CharsetDeserializer::class) val characterEncoding: Charset = Charsets.UTF_8,
) : MessageFormatConfig {

    /**
     * Byte range from offset up to offset + length (end excluded), read as the given type.
     */
    data class FieldConfig(val offset: Int, val length: Int, val type: Type) {

        fun validate() {
            if (offset < 0) {
                throw Exception("offset should be >= 0")
            }
            if (length <= 0) {
                throw Exception("length should be > 0")
            }
            // An INT must fit in a Long, so its length is capped at 8 bytes.
            if (type == Type.INT && length > Long.SIZE_BYTES) {
                throw Exception("length of integer should be <= ${Long.SIZE_BYTES}")
            }
        }
    }

    enum class Type {
        BYTES, INT, STRING;

        /**
         * Lower-case name, so INT prints as int.
         */
        override fun toString(): String {
            return name.lowercase()
        }
    }

    override fun validate() {
        // Fields sorted by offset must not overlap their predecessor.
        var prev: Map.Entry<String, FieldConfig>? = null
        fields.entries.toList()
            .sortedBy { it.value.offset }
            .forEach {
                if (prev != null) {
                    // A field at offset 0 with length 4 ends before byte 4, so a next field at
                    // offset 3 throws, while one at offset 4 passes.
                    if (prev!!.value.offset + prev!!.value.length > it.value.offset) {
                        throw Exception("overlapping intervals for fields - ${prev!!.key}, ${it.key}")
                    }
                }
                prev = it
            }
        fields.forEach {
            try {
                it.value.validate()
            } catch (e: Exception) {
                // Rethrows with the field's key in front of the message and keeps the original as
                // the cause.
                throw Exception("invalid field config for ${it.key} - ${e.message ?: ""}", e)
            }
        }
    }
}
