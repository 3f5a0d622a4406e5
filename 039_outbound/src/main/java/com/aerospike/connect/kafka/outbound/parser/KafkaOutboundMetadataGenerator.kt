/*
 * Builds the Kafka outbound metadata for a record from its pre-formatted message key alone.
 * Neither the XDR record metadata nor the assisted-injected requestMetadata is read. The key bytes
 * are passed on unchanged, and a null key gives metadata with a null key.
 */
package com.aerospike.connect.kafka.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.google.inject.assistedinject.Assisted

import javax.inject.Inject

class KafkaOutboundMetadataGenerator @Inject constructor(
        @param:Assisted val requestMetadata: RequestMetadata
) : OutboundMetadataGenerator {


    override fun getOutboundMetadata(
            xdrRecordMetadata: XdrRecordMetadata,
            inbuiltFormattedKey: ByteArray?
    ): OutboundMetadata {
        // we don't need XdrRecordMetadata for kafka message keyed with metadata,
        // just the pre-formatted key will be required
        return if (inbuiltFormattedKey != null) {
            KafkaOutboundMetadata(inbuiltFormattedKey)
        } else {
            KafkaOutboundMetadata(null)
        }
    }
}
