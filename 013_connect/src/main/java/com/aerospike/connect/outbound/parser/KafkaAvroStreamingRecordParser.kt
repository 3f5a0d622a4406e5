/*
 * Builds one record through the inherited KafkaAvroRecordHandler, whose callbacks assemble the key
 * and value against the given value schema. It then serializes both with Kafka Avro serializers.
 * recordStart or recordDelete must run first so that get has the metadata.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Metadata
import com.aerospike.connect.handler.KafkaAvroRecordHandler

import io.confluent.kafka.serializers.KafkaAvroSerializer

import org.apache.avro.Schema

class KafkaAvroStreamingRecordParser(
    valueSchema: Schema,
    private val keySerializer: KafkaAvroSerializer,
    private val valueSerializer: KafkaAvroSerializer,
    private val topic: String,
    metadataKey: String? = null,
    stringifyMapKeys: Boolean
) : StreamingRecordParser, KafkaAvroRecordHandler(valueSchema, metadataKey, stringifyMapKeys) {

    private lateinit var metadata: Metadata

    override fun recordStart(metadata: Metadata) {
        this.metadata = metadata
        super.recordStart(metadata)
    }

    override fun recordDelete(metadata: Metadata) {
        this.metadata = metadata
        super.recordDelete(metadata)
    }

    override fun get(): BytesOutboundRecord {
        // Both parts are serialized for the same topic, with separate serializers for the key and
        // the value.
        val keyBytes: ByteArray = keySerializer.serialize(topic, key)
        val valueBytes: ByteArray = valueSerializer.serialize(topic, value)
        return KafkaAvroRecord(metadata, keyBytes, valueBytes)
    }
}
