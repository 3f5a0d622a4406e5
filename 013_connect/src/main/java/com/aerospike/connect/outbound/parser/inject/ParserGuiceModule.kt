/*
 * Binds StreamingRecordParser to a provider picked from the configured outbound message format.
 * configure first validates the Kafka Avro case, then reads the provider property once. That
 * property maps the format to an anonymous Provider whose get() builds a new parser each time it
 * is called. The binding has no scope, so each injection of StreamingRecordParser gets its own
 * parser with its own per-record state. A null format yields parsers that fail each record with
 * SkipRecordException.
 */
package com.aerospike.connect.outbound.parser.inject

import com.aerospike.connect.outbound.format.AerospikeOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.parser.AerospikeStreamingRecordParser
import com.aerospike.connect.outbound.parser.AvroMapStreamingRecordParser
import com.aerospike.connect.outbound.parser.AvroRecordStreamingRecordParser
import com.aerospike.connect.outbound.parser.ErrorStreamingRecordParser
import com.aerospike.connect.outbound.parser.FlatJsonStreamingRecordParser
import com.aerospike.connect.outbound.parser.JsonStreamingRecordParser
import com.aerospike.connect.outbound.parser.KafkaAvroStreamingRecordParser
import com.aerospike.connect.outbound.parser.MessagePackStreamingRecordParser
import com.aerospike.connect.outbound.parser.StreamingRecordParser
import com.aerospike.connect.outbound.router.SkipRecordException
import com.google.inject.AbstractModule
import com.google.inject.Provider

import io.confluent.kafka.serializers.KafkaAvroSerializer

import org.apache.avro.Schema

class ParserGuiceModule(
    private val format: OutboundMessageFormatConfig?,
    private val kafkaKeySerializer: KafkaAvroSerializer?,
    private val kafkaValueSerializer: KafkaAvroSerializer?,
) : AbstractModule() {
    override fun configure() {
        // The check runs at module setup, before any parser exists. A missing serializer then
        // fails injector creation, instead of failing later at the !! in the Kafka Avro provider.
        if (format is KafkaAvroOutboundMessageFormatConfig) {
            if (kafkaKeySerializer == null || kafkaValueSerializer == null) {
                throw Exception("Kafka serializers not configured for Kafka Avro message format")
            }
        }
        // Guice calls the bound provider's get() on every injection, which gives each consumer a
        // new parser.
        bind(StreamingRecordParser::class.java).toProvider(provider)
    }

    /**
     * A getter, not a stored value, so each read re-runs the when; configure reads it once. The
     * when smart-casts format, which is why each branch can read fields such as metadataKey or
     * avroSchema.
     */
    private val provider: Provider<StreamingRecordParser>
        get() = when (format) {
            // With no format configured, parsers are still created, but each one reports
            // SkipRecordException for its record.
            null -> object : Provider<StreamingRecordParser> {
                override fun get(): StreamingRecordParser =
                    ErrorStreamingRecordParser(SkipRecordException())
            }

            is AerospikeOutboundMessageFormatConfig -> object : Provider<StreamingRecordParser> {
                override fun get(): StreamingRecordParser = AerospikeStreamingRecordParser()
            }

            is JsonOutboundMessageFormatConfig -> object : Provider<StreamingRecordParser> {
                override fun get(): StreamingRecordParser = JsonStreamingRecordParser()
            }

            is FlatJsonOutboundMessageFormatConfig -> object : Provider<StreamingRecordParser> {
                // metadataKey is read from the config when each parser is built, not when the
                // module is configured.
                override fun get(): StreamingRecordParser = FlatJsonStreamingRecordParser(format.metadataKey)
            }

            is MessagePackOutboundMessageFormatConfig -> object : Provider<StreamingRecordParser> {
                override fun get(): StreamingRecordParser = MessagePackStreamingRecordParser()
            }

            is AvroOutboundMessageFormatConfig -> object : Provider<StreamingRecordParser> {
                override fun get(): StreamingRecordParser {
                    // The schema type is checked only when a parser is requested. For example, an
                    // Avro schema of type ARRAY passes configure and then throws on every parser
                    // creation.
                    return when (format.avroSchema.type) {
                        Schema.Type.RECORD -> AvroRecordStreamingRecordParser(
                            format.avroSchema,
                            format.stringifyMapKeys,
                        )

                        Schema.Type.MAP -> AvroMapStreamingRecordParser(
                            format.avroSchema,
                            format.stringifyMapKeys,
                        )

                        else -> throw Exception("schema type should be map or record, but is ${format.avroSchema.type}")
                    }
                }
            }

            is KafkaAvroOutboundMessageFormatConfig -> object : Provider<StreamingRecordParser> {
                override fun get(): StreamingRecordParser {
                    // Both serializers are known to be non-null here, because configure has
                    // already rejected this format without them.
                    return KafkaAvroStreamingRecordParser(
                        format.avroSchema,
                        kafkaKeySerializer!!,
                        kafkaValueSerializer!!,
                        format.topic,
                        format.metadataKey,
                        format.stringifyMapKeys,
                    )
                }
            }

            else -> error("unknown config format - ${format::class.java}")
        }

}
