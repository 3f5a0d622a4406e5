package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.KafkaAvroRecordHandler

import io.confluent.kafka.serializers.KafkaAvroSerializer

import org.apache.avro.Schema

/**
 * Extends [KafkaAvroRecordHandler] and implements [StreamingRecordParser].
 *
 * [KafkaAvroStreamingRecordParser] parses, flattens, and stores non-complex values while streaming reading the input
 * data, not storing any complex object in memory.
 *
 * @param topic the record destination topic in Kafka.
 * @param keySerializer the key serializer for the Kafka Binary Avro format.
 * @param valueSerializer the value serializer for the Kafka Binary Avro format.
 * @param metadataKey the prefix to add to [Metadata] keys.
 * @param stringifyMapKeys stringify map keys.
 */
class KafkaAvroStreamingRecordParser(
    valueSchema: Schema,
    private val keySerializer: KafkaAvroSerializer,
    private val valueSerializer: KafkaAvroSerializer,
    private val topic: String,
    metadataKey: String? = null,
    stringifyMapKeys: Boolean
) : KafkaAvroRecordHandler(
    valueSchema,
    metadataKey,
    stringifyMapKeys
), StreamingRecordParser {

    /**
     * Each call serializes afresh, reading the handler's current key and value. Both serializers
     * get the same topic, from which the registry serializer derives the key and value subjects.
     * The output carries a schema id, not the schema itself.
     */
    override fun get(): BytesOutboundRecord = KafkaAvroRecord(
        key = keySerializer.serialize(topic, key),
        value = valueSerializer.serialize(topic, value)
    )
}
