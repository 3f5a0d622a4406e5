/*
 * Wires the Kafka Avro outbound path into Guice. It installs the shared outbound module with the
 * Kafka dispatcher and metadata generator. It then binds factories that build streaming and batch
 * Avro record generators. Both factories take their key and value serializers from two Caffeine
 * caches keyed by the format config. The caches have no size limit or expiry, so each distinct
 * config keeps one key serializer and one value serializer for the life of the module.
 */
package com.aerospike.connect.kafka.outbound.inject

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.kafka.outbound.dispatcher.KafkaOutboundDispatcher
import com.aerospike.connect.kafka.outbound.parser.KafkaAvroBatchOutboundRecordGenerator
import com.aerospike.connect.kafka.outbound.parser.KafkaAvroOutboundRecordGenerator
import com.aerospike.connect.kafka.outbound.parser.KafkaOutboundMetadataGenerator
import com.aerospike.connect.outbound.batching.parser.BatchKeysFormatter
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.aerospike.connect.outbound.parser.KafkaAvroBatchOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.parser.KafkaAvroOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.parser.OutboundRecordGenerator
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import com.google.inject.AbstractModule
import com.google.inject.Provides

import io.confluent.kafka.serializers.KafkaAvroSerializer

import jakarta.inject.Inject
import jakarta.inject.Singleton

class KafkaOutboundGuiceModule(private val config: KafkaOutboundConfig) : AbstractModule() {
    /**
     * Loading cache of key serializers: on a miss the loader creates and configures a serializer
     * with isKey = true. Format configs that compare equal share one instance.
     */
    private val keySerializerCache = Caffeine.newBuilder()
        .build(object : CacheLoader<KafkaAvroOutboundMessageFormatConfig, KafkaAvroSerializer> {
            override fun load(formatConfig: KafkaAvroOutboundMessageFormatConfig): KafkaAvroSerializer {
                val serializer = KafkaAvroSerializer()
                serializer.configure(formatConfig.props, true)
                return serializer
            }
        })

    /**
     * Same as the key cache, but configured with isKey = false. The value side therefore gets
     * value-subject settings while reading the same props map.
     */
    private val valueSerializerCache = Caffeine.newBuilder()
        .build(object : CacheLoader<KafkaAvroOutboundMessageFormatConfig, KafkaAvroSerializer> {
            override fun load(formatConfig: KafkaAvroOutboundMessageFormatConfig): KafkaAvroSerializer {
                val serializer = KafkaAvroSerializer()
                serializer.configure(formatConfig.props, false)
                return serializer
            }
        })

    /**
     * The generic outbound module supplies the common bindings, and the Kafka dispatcher and
     * metadata generator classes are passed in for it to bind. The streaming factory binding is
     * added after it.
     */
    override fun configure() {
        install(
            OutboundGuiceModule(
                config,
                KafkaOutboundDispatcher::class.java,
                KafkaOutboundMetadataGenerator::class.java
            )
        )
        bindKafkaAvroParserFactory()
    }

    private fun bindKafkaAvroParserFactory() {
        // A single anonymous instance delegates to the module's private builder. Every streaming
        // generator therefore draws from the same serializer caches as the batch factory.
        bind(KafkaAvroOutboundRecordGeneratorFactory::class.java).toInstance(object :
            KafkaAvroOutboundRecordGeneratorFactory {
            override fun get(config: KafkaAvroOutboundMessageFormatConfig): OutboundRecordGenerator {
                return this@KafkaOutboundGuiceModule.getKafkaAvroStreamingRecordParser(config)
            }
        })
    }

    /**
     * Guice injects BatchKeysFormatter here. There is no scope annotation, so each injection point
     * may receive a new factory object, but all of them share the module's caches.
     */
    @Provides
    @Inject
    private fun getKafkaAvroBatchGenerator(
        batchKeysFormatter: BatchKeysFormatter
    ): KafkaAvroBatchOutboundRecordGeneratorFactory {
        return object : KafkaAvroBatchOutboundRecordGeneratorFactory {
            override fun get(xdrExchangeDispatchConfig: XdrExchangeDispatchConfig): BatchFormatter<OutboundMetadata> {
                // The cast throws ClassCastException if the dispatch config's message format is
                // not a Kafka Avro format.
                val formatConfig = xdrExchangeDispatchConfig.messageFormat as KafkaAvroOutboundMessageFormatConfig
                // The loader always returns a serializer, so these non-null assertions only guard
                // the platform type.
                val keySerializer = keySerializerCache.get(formatConfig)!!
                val valueSerializer = valueSerializerCache.get(formatConfig)!!
                return KafkaAvroBatchOutboundRecordGenerator(
                    formatConfig,
                    keySerializer,
                    valueSerializer,
                    batchKeysFormatter,
                    xdrExchangeDispatchConfig
                )
            }
        }
    }

    /**
     * Builds a new generator on every call, reusing the cached serializers for this config
     * together with its schema, topic, metadata key and map-key stringify flag.
     */
    private fun getKafkaAvroStreamingRecordParser(config: KafkaAvroOutboundMessageFormatConfig): KafkaAvroOutboundRecordGenerator {
        val keySerializer = keySerializerCache.get(config)!!
        val valueSerializer = valueSerializerCache.get(config)!!

        return KafkaAvroOutboundRecordGenerator(
            config.avroSchema,
            keySerializer,
            valueSerializer,
            config.topic,
            config.metadataKey,
            config.stringifyMapKeys
        )
    }

    /**
     * Exposes the constructor's config as a singleton so other bindings can inject the
     * Kafka-specific type.
     */
    @Provides
    @Singleton
    @Inject
    fun config(): KafkaOutboundConfig {
        return config
    }
}
