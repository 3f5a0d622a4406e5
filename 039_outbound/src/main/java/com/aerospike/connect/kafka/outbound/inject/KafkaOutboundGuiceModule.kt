/*
 * Wires Kafka outbound dependency injection. It installs the shared OutboundGuiceModule with the
 * Kafka dispatcher and metadata generator classes, binds a factory for Avro record generators, and
 * exposes the constructor config as a singleton. Each factory call turns one
 * KafkaAvroOutboundMessageFormatConfig into a new KafkaAvroOutboundRecordGenerator with its own
 * key and value serializers, both configured from that format config's props.
 */
package com.aerospike.connect.kafka.outbound.inject

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.kafka.outbound.dispatcher.KafkaOutboundDispatcher
import com.aerospike.connect.kafka.outbound.parser.KafkaAvroOutboundRecordGenerator
import com.aerospike.connect.kafka.outbound.parser.KafkaOutboundMetadataGenerator
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.aerospike.connect.outbound.parser.KafkaAvroOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.parser.OutboundRecordGenerator
import com.google.inject.AbstractModule
import com.google.inject.Provides

import io.confluent.kafka.serializers.KafkaAvroSerializer

import javax.inject.Inject
import javax.inject.Singleton

class KafkaOutboundGuiceModule(private val config: KafkaOutboundConfig, private val http: Boolean) :
        AbstractModule() {
    override fun configure() {
        // bind OutboundGuiceModule, KafkaOutboundConfig, KafkaAvroOutboundRecordGeneratorFactory
        install(
                OutboundGuiceModule(
                        config,
                        http,
                        KafkaOutboundDispatcher::class.java,
                        KafkaOutboundMetadataGenerator::class.java
                )
        )
        // Binds one anonymous factory instance, but every get call builds a new generator and two
        // new serializers, so generators share no serializer state.
        bindKafkaAvroParserFactory()
    }

    private fun bindKafkaAvroParserFactory() {
        bind(
                KafkaAvroOutboundRecordGeneratorFactory::class.java
        ).toInstance(
                object : KafkaAvroOutboundRecordGeneratorFactory {
                    override fun get(
                            config: KafkaAvroOutboundMessageFormatConfig
                    ): OutboundRecordGenerator {
                        return getKafkaAvroStreamingRecordParser(config)
                    }
                }
        )
    }

    private fun getKafkaAvroStreamingRecordParser(
            config: KafkaAvroOutboundMessageFormatConfig
    ): KafkaAvroOutboundRecordGenerator {
        // The same props configure both serializers; only the isKey flag differs, true for the
        // message key and false for the value.
        val keySerializer = getKafkaSerializer(config, true)
        val valueSerializer = getKafkaSerializer(config, false)
        return KafkaAvroOutboundRecordGenerator(
                config.avroSchema,
                keySerializer,
                valueSerializer,
                config.topic,
                config.metadataKey,
                config.stringifyMapKeys
        )
    }

    private fun getKafkaSerializer(
            config: KafkaAvroOutboundMessageFormatConfig,
            isKey: Boolean
    ): KafkaAvroSerializer {
        val serializer = KafkaAvroSerializer()
        // The isKey flag tells the Confluent serializer which side it serializes, which changes
        // the schema registry subject it registers under, for example "<topic>-key" versus
        // "<topic>-value" with the default naming strategy.
        serializer.configure(config.props, isKey)
        return serializer
    }

    @Provides
    @Singleton
    @Inject
    fun config(): KafkaOutboundConfig {
        return config
    }
}
