/*
 * Converts a record's destination key into the byte form stored in Kafka outbound metadata. A
 * ByteArray is used as is. An Aerospike Value is turned into its string form, then UTF-8 bytes.
 * Any other object is serialized to JSON bytes by the injected ObjectMapper. A null key yields
 * metadata with null key bytes.
 */
package com.aerospike.connect.kafka.outbound.parser

import com.aerospike.client.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.fasterxml.jackson.databind.ObjectMapper

import jakarta.inject.Inject

class KafkaOutboundMetadataGenerator @Inject constructor(
    private val objectMapper: ObjectMapper
) : OutboundMetadataGenerator {
    override fun getOutboundMetadata(
        xdrRecordMetadata: XdrRecordMetadata,
        destinationItemKey: Any?
    ): OutboundMetadata {
        // The safe call skips conversion entirely for a null key, so keyBytes stays null.
        val keyBytes = destinationItemKey
            ?.let {
                when (it) {
                    is ByteArray -> {
                        it
                    }
                    is Value -> {
                        it.toString().toByteArray()
                    }
                    else -> {
                        // For example, a Kotlin String "a" becomes the JSON bytes of "\"a\"",
                        // including the quotes.
                        objectMapper.writeValueAsBytes(destinationItemKey)
                    }
                }
            }
        return KafkaOutboundMetadata(keyBytes)
    }
}
