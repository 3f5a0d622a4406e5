/*
 * Guice module that binds StreamingRecordParser to a provider chosen from the outbound message
 * format config. configure() first checks that a Kafka Avro format comes with both serializers,
 * and only then binds the provider that getProvider() returns. The provider is picked once, when
 * the module is configured. The Json, FlatJson, MessagePack and Avro providers construct a new
 * parser on each get().
 */
package com.aerospike.connect.outbound.parser.inject

import com.aerospike.connect.outbound.format.AerospikeOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.parser.AvroMapStreamingRecordParser
import com.aerospike.connect.outbound.parser.AvroRecordStreamingRecordParser
import com.aerospike.connect.outbound.parser.FlatJsonStreamingRecordParser
import com.aerospike.connect.outbound.parser.JsonStreamingRecordParser
import com.aerospike.connect.outbound.parser.MessagePackStreamingRecordParser
import com.aerospike.connect.outbound.parser.StreamingRecordParser
import com.google.inject.AbstractModule
import com.google.inject.Provider

import io.confluent.kafka.serializers.KafkaAvroSerializer

import org.apache.avro.Schema

/**
 * The format may be null, which selects ParserGuiceModuleGetProviderClosure. The serializers are
 * only checked when the format is Kafka Avro.
 */
class ParserGuiceModule(
    internal val format: OutboundMessageFormatConfig?,
    internal val kafkaKeySerializer: KafkaAvroSerializer?,
    internal val kafkaValueSerializer: KafkaAvroSerializer?
) : AbstractModule() {

    override fun configure() {
        // If either serializer is missing, configuration fails before any binding is made.
        if (format is KafkaAvroOutboundMessageFormatConfig &&
            (kafkaKeySerializer == null || kafkaValueSerializer == null)
        ) {
            throw Exception("Kafka serializers not configured for Kafka Avro message format")
        }

        // The binding has no scope, so Guice calls the provider's get() for each injection.
        bind(StreamingRecordParser::class.java).toProvider(getProvider())
    }

    private fun getProvider(): Provider<StreamingRecordParser> {
        // Dispatch is on the runtime class of format. A config subclass not listed here falls to
        // the else branch and throws IllegalStateException during configure().
        val provider: Provider<StreamingRecordParser> = when (format) {
            null -> ParserGuiceModuleGetProviderClosure
            is AerospikeOutboundMessageFormatConfig -> ParserGuiceModuleGetProviderClosure2
            is JsonOutboundMessageFormatConfig -> Provider {
                JsonStreamingRecordParser()
            }
            is FlatJsonOutboundMessageFormatConfig -> Provider {
                // The metadataKey is read from the config and passed to every parser this provider
                // builds.
                FlatJsonStreamingRecordParser(format.metadataKey)
            }
            is MessagePackOutboundMessageFormatConfig -> Provider {
                MessagePackStreamingRecordParser()
            }
            is AvroOutboundMessageFormatConfig -> Provider {
                // The schema type is only checked when get() runs. A schema that is neither MAP
                // nor RECORD therefore passes configure() and fails when a parser is first
                // requested; an ARRAY schema, for example, throws "schema type should be map or
                // record, but is ARRAY".
                when (format.avroSchema.type) {
                    Schema.Type.MAP -> AvroMapStreamingRecordParser(format.avroSchema, format.stringifyMapKeys)
                    Schema.Type.RECORD ->
                        AvroRecordStreamingRecordParser(format.avroSchema, format.stringifyMapKeys)
                    else -> throw Exception("schema type should be map or record, but is ${format.avroSchema.type}")
                }
            }
            is KafkaAvroOutboundMessageFormatConfig -> ParserGuiceModuleGetProviderClosure7(this)
            else -> throw IllegalStateException("unknown config format - ${this.format::class.java}")
        }
        return provider
    }
}
