/*
 * Resolves the Guice child injectors for each incoming XDR record, one per dispatch config that
 * matches the record's namespace, set and port. These injectors carry the formatting, batching,
 * routing and transformer bindings. getInjectors builds a key and reads a two-level Caffeine
 * cache. The outer level looks up the matching dispatch configs and asks the inner level for one
 * injector per config; the inner level builds each injector with createInjector on first use.
 * createInjector first checks that the Kafka Avro factories exist when the format needs them, then
 * builds a child of the application injector. FormatterGuiceModule takes its batching and custom
 * formatter bindings from the message format, and TransformerGuiceModule binds custom transformer
 * parameters when they are present.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.batching.parser.AvroMapBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.AvroRecordBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.BatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.FlatJsonBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.JsonBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.MessagePackBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FormatterConfig
import com.aerospike.connect.outbound.format.InboundTransformerConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.parser.KafkaAvroBatchOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.parser.KafkaAvroOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.router.inject.RouterGuiceModule
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.transformer.TransformerConfig
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.google.inject.AbstractModule
import com.google.inject.Injector
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.util.Collections
import java.util.Optional

/**
 *
 * Provides injectors specialized for a set of XDR namespace+set pairs.
 */
@Singleton
class RecordInjectorProvider @Inject constructor(
    val config: OutboundConfig,
    val injector: Injector,
    private val kafkaAvroStreamingRecordParserFactory:
        Optional<KafkaAvroOutboundRecordGeneratorFactory>,
    private val kafkaAvroBatchRecordGeneratorFactory:
        Optional<KafkaAvroBatchOutboundRecordGeneratorFactory>,
) {
    /**
     * In some cases the DispatchConfig for two namespace+set combinations may be identical, so the
     * cache is keyed by a DispatchConfig
     */
    private val dispatchConfigToInjectorCache: LoadingCache<DispatcherCacheKey, com.google.inject.Injector> =
        Caffeine.newBuilder().build(
            object : CacheLoader<DispatcherCacheKey, com.google.inject.Injector> {
                // Runs only on a cache miss, and only the dispatch config from the key shapes the
                // injector; the port carried in the key plays no part in what is built.
                override fun load(dispatcherCacheKey: DispatcherCacheKey): com.google.inject.Injector {
                    return createInjector(dispatcherCacheKey.dispatchConfig)
                }
            },
        )

    /**
     * Returns the specific [Injector] associated with the given [InjectorCacheKey].
     *
     * The cache is loaded lazily using the underlying `loader` if no value is in the
     * cache associated with the `key`. The injector is cached.
     */
    private val injectorCache: LoadingCache<InjectorCacheKey, Array<com.google.inject.Injector>> =
        Caffeine.newBuilder()
            .build(
                object : CacheLoader<InjectorCacheKey, Array<com.google.inject.Injector>> {
                    // Yields one injector per returned dispatch config, in the order returned;
                    // when no config matches, an empty array is produced and cached like any other
                    // value.
                    override fun load(key: InjectorCacheKey): Array<com.google.inject.Injector> {
                        log.debug { "creating injector for key $key" }
                        val xdrExchangeDispatchConfigs = config.getXdrExchangeDispatchConfig(
                            key.port,
                            key.namespace,
                            key.set,
                        )
                        // Going through the inner cache lets several namespace+set keys that share
                        // a dispatch config reuse one injector instead of each building its own.
                        return xdrExchangeDispatchConfigs.map { dispatchConfig: XdrExchangeDispatchConfig ->
                            return@map dispatchConfigToInjectorCache.get(
                                DispatcherCacheKey(
                                    key.port,
                                    dispatchConfig,
                                ),
                            )
                        }
                            .toTypedArray()
                    }
                },
            )

    fun getInjectors(
        requestMetadata: RequestMetadata,
        metadata: XdrRecordMetadata,
    ): Array<Injector> {
        // The port is part of the key, so the same namespace and set arriving on two ports are
        // resolved and cached separately; neither cache sets a size or expiry limit, so entries
        // live as long as the provider.
        val injectorCacheKey =
            InjectorCacheKey(metadata.key.namespace, metadata.key.set, requestMetadata.port)
        return injectorCache.get(injectorCacheKey)
    }

    private class TransformerGuiceModule(
        private val dispatchConfig: XdrExchangeDispatchConfig,
    ) : AbstractModule() {
        override fun configure() {
            val transformerConfig = dispatchConfig.customTransformer
            if (transformerConfig != null) {
                // Without a custom transformer nothing is bound here; when bound, the params are
                // exposed through a read-only view so injected code cannot change them through it.
                bind(TransformerConfig::class.java)
                    .toInstance(
                        TransformerConfig(
                            Collections.unmodifiableMap(
                                transformerConfig.params,
                            ),
                        ),
                    )
            }
        }
    }

    inner class FormatterGuiceModule(private val dispatchConfig: XdrExchangeDispatchConfig) :
        AbstractModule() {
        /**
         * Read once when the module is built and may be null, in which case no custom formatter is
         * bound and enabling batching reaches the failing else branch in bindBatching.
         */
        private val formatConfig: OutboundMessageFormatConfig? = dispatchConfig.messageFormat

        override fun configure() {
            // Batching and custom formatting are checked independently, so a batched custom format
            // receives both sets of bindings.
            if (dispatchConfig.isBatchingEnabled) {
                bindBatching()
            }
            if (formatConfig is CustomOutboundMessageFormatConfig) {
                bindCustomFormatter(formatConfig)
            }
        }

        private fun bindCustomFormatter(formatConfig: CustomOutboundMessageFormatConfig) {
            bind(FormatterConfig::class.java)
                .toInstance(FormatterConfig(Collections.unmodifiableMap(formatConfig.params)))
            // The inbound transformer config is bound only when the custom format also implements
            // InboundTransformerConfig.
            if (formatConfig is InboundTransformerConfig) {
                bind(InboundMessageTransformerConfig::class.java)
                    .toInstance((formatConfig as InboundTransformerConfig).inboundMessageTransformerConfig)
            }
            // A null formatterClass leaves this key unbound; otherwise Guice constructs the
            // configured class itself.
            formatConfig.formatterClass?.let {
                bind(RecordInjectorProviderFormatterGuiceModuleBindCustomFormatterClosure())
                    .to(it)
            }
        }

        private fun bindBatching() {
            bind(BatchingConfig::class.java).toInstance(dispatchConfig.batching)

            // Kafka Avro batch generators come from the injected factory, looked up by dispatch
            // config. createInjector has already thrown if that factory is absent for this format,
            // so get() finds a value here. The lambda runs each time Guice needs an instance.
            if (formatConfig is KafkaAvroOutboundMessageFormatConfig) {
                bind(RecordInjectorProviderFormatterGuiceModuleBindBatchingClosure())
                    .toProvider { kafkaAvroBatchRecordGeneratorFactory.get()[dispatchConfig] }
                // Returning early keeps any of the class-based generator choices below from
                // applying to Kafka Avro.
                return
            }

            // Example: an Avro format whose isAvroRecordSchema is true selects
            // AvroRecordBatchOutboundRecordGenerator, while false selects
            // AvroMapBatchOutboundRecordGenerator. Any other or null format throws, which aborts
            // building the injector.
            val outboundRecordGeneratorClazz: Class<out BatchOutboundRecordGenerator<*>> =
                when (formatConfig) {
                    is AvroOutboundMessageFormatConfig -> if (formatConfig.isAvroRecordSchema) {
                        AvroRecordBatchOutboundRecordGenerator::class.java
                    } else {
                        AvroMapBatchOutboundRecordGenerator::class.java
                    }

                    is CustomOutboundMessageFormatConfig -> formatConfig.batchFormatterClass!!

                    is FlatJsonOutboundMessageFormatConfig -> FlatJsonBatchOutboundRecordGenerator::class.java
                    is JsonOutboundMessageFormatConfig ->
                        JsonBatchOutboundRecordGenerator::class.java

                    is MessagePackOutboundMessageFormatConfig ->
                        MessagePackBatchOutboundRecordGenerator::class.java

                    else -> throw Exception(
                        "unknown message format config for batching $formatConfig",
                    )
                }
            // Binding to a class rather than an instance lets Guice construct the generator and
            // inject its dependencies.
            bind(RecordInjectorProviderFormatterGuiceModuleBindBatchingClosure3())
                .to(outboundRecordGeneratorClazz)
        }
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }

    /**
     * An exception thrown here propagates out of the cache get calls and nothing is cached for
     * that dispatch config, so a later record retries the build.
     */
    private fun createInjector(dispatchConfig: XdrExchangeDispatchConfig): com.google.inject.Injector {
        // Fail fast if the dispatcher is expecting kafka-avro outputs when its not configured.
        if (dispatchConfig.messageFormat is KafkaAvroOutboundMessageFormatConfig) {
            // Both the streaming and the batching factory are required for a Kafka Avro format,
            // even when batching is disabled for this dispatch config.
            if (!kafkaAvroStreamingRecordParserFactory.isPresent) {
                throw Exception(
                    "Kafka Avro streaming record parser not configured " +
                        "for config=${dispatchConfig.messageFormat}",
                )
            }
            if (!kafkaAvroBatchRecordGeneratorFactory.isPresent) {
                throw Exception(
                    "Kafka Avro batching record parser not configured " +
                        "for config=${dispatchConfig.messageFormat}",
                )
            }
        }
        // Each dispatch config gets its own child of the application injector. Its format, routing
        // and transformer bindings stay separate from other configs, while parent bindings remain
        // visible to it.
        return injector.createChildInjector(
            FormatterGuiceModule(dispatchConfig),
            RouterGuiceModule(dispatchConfig.routing),
            TransformerGuiceModule(dispatchConfig),
            RecordInjectorProviderCreateInjectorClosure(dispatchConfig, this),
        )
    }
}
