/*
 * Builds byte records from an Avro record handler. The inherited handler supplies key and value,
 * and get serializes each one with its own serializer under one topic.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.KafkaAvroRecordHandler

import io.confluent.kafka.serializers.KafkaAvroSerializer

import org.apache.avro.Schema

/**
 * valueSchema, metadataKey and stringifyMapKeys go only to the handler; the serializers and topic
 * are used only in get.
 */
class KafkaAvroStreamingRecordParser(
    valueSchema: Schema,
    private val keySerializer: KafkaAvroSerializer,
    private val valueSerializer: KafkaAvroSerializer,
    private val topic: String,
    metadataKey: String? = null,
    stringifyMapKeys: Boolean,
) : StreamingRecordParser, KafkaAvroRecordHandler(
    valueSchema,
    metadataKey,
    stringifyMapKeys
) {

    /**
     * Serializes whatever key and value the handler holds when called, passing the same topic to
     * both serializers.
     */
    override fun get(): BytesOutboundRecord {
        return KafkaAvroRecord(
            keySerializer.serialize(topic, key),
            valueSerializer.serialize(topic, value),
        )
    }
}
