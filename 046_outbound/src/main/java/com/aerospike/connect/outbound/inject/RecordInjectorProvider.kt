/*
 * Builds and caches Guice child injectors so that each outbound record gets injectors matching the
 * port it arrived on and its namespace and set. getInjectors looks up a first cache keyed by port,
 * namespace and set. On a miss, that cache asks OutboundConfig for the matching dispatch configs
 * and resolves each one through a second cache keyed by port and dispatch config, which builds a
 * child of the shared injector. Each child binds the formatter, router, transformer, bin transform
 * and connector-specific bindings for its config, plus any extra modules from the config. Neither
 * cache sets a size limit or expiry, so entries live as long as this singleton.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.batching.parser.AvroMapBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.AvroRecordBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.FlatJsonBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.JsonBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.MessagePackBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.Formatter
import com.aerospike.connect.outbound.format.FormatterConfig
import com.aerospike.connect.outbound.format.InboundTransformerConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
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
import com.google.inject.Provider
import com.google.inject.TypeLiteral
import com.google.inject.name.Names
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.util.Collections
import java.util.Optional

/**
 * The two Kafka Avro factories are optional, and createInjector rejects a Kafka Avro dispatch
 * config when either one is absent.
 */
@Singleton
class RecordInjectorProvider @Inject constructor(
    val config: OutboundConfig,
    val injector: Injector,
    private val kafkaAvroStreamingRecordParserFactory: Optional<KafkaAvroOutboundRecordGeneratorFactory>,
    private val kafkaAvroBatchRecordGeneratorFactory: Optional<KafkaAvroBatchOutboundRecordGeneratorFactory>,
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Second-level cache holding one child injector per port and dispatch config, so repeated
     * lookups with an equal key reuse the injector instead of building a new child.
     */
    private val dispatchConfigToInjectorCache: LoadingCache<DispatcherCacheKey, Injector> = Caffeine.newBuilder()
        .build(object : CacheLoader<DispatcherCacheKey, Injector> {
            override fun load(dispatcherCacheKey: DispatcherCacheKey): Injector {
                return createInjector(dispatcherCacheKey.dispatchConfig)
            }
        })

    /**
     * First-level cache mapping port, namespace and set to one injector per matching dispatch
     * config, in the order getXdrExchangeDispatchConfig returns them. If no dispatch config
     * matches, an empty array is cached.
     */
    private val injectorCache: LoadingCache<InjectorCacheKey, Array<Injector>> = Caffeine.newBuilder()
        .build(object : CacheLoader<InjectorCacheKey, Array<Injector>> {
            override fun load(key: InjectorCacheKey): Array<Injector> {
                log.debug { "creating injector for key $key" }
                val dispatchConfigs =
                    config.getXdrExchangeDispatchConfig(
                        port = key.port,
                        namespace = key.namespace,
                        set = key.set
                    )

                // Going through dispatchConfigToInjectorCache rather than calling createInjector
                // directly lets different namespace and set keys that resolve to the same dispatch
                // config share one injector.
                return dispatchConfigs
                    .map { dispatchConfig ->
                        dispatchConfigToInjectorCache.get(DispatcherCacheKey(key.port, dispatchConfig))
                    }
                    .toTypedArray()
            }
        })

    /**
     * Only the first record for a given port, namespace and set pair triggers config lookup and
     * injector creation; later records reuse the cached array. The returned array is the cached
     * instance itself, so writing into it would change what later calls receive.
     */
    fun getInjectors(requestMetadata: RequestMetadata, metadata: XdrRecordMetadata): Array<Injector> {
        return injectorCache.get(
            InjectorCacheKey(
                namespace = metadata.key.namespace,
                set = metadata.key.set,
                port = requestMetadata.port
            )
        )
    }

    /**
     * Throws early when a Kafka Avro format is configured but either factory is missing, because
     * bindBatching later calls get() on the batch factory. A failed load propagates out of the
     * cache get and stores no entry, so the next lookup retries.
     */
    private fun createInjector(dispatchConfig: XdrExchangeDispatchConfig): Injector {
        if (dispatchConfig.messageFormat is KafkaAvroOutboundMessageFormatConfig) {
            if (kafkaAvroStreamingRecordParserFactory.isEmpty) {
                throw Exception("Kafka Avro streaming record parser not configured for config=${dispatchConfig.messageFormat}")
            }
            if (kafkaAvroBatchRecordGeneratorFactory.isEmpty) {
                throw Exception("Kafka Avro batching record parser not configured for config=${dispatchConfig.messageFormat}")
            }
        }
        // The child inherits every binding of the shared injector, and Guice rejects a child
        // binding for a key the parent already binds, so these modules may only bind keys the
        // parent leaves unbound.
        return injector.createChildInjector(
            FormatterGuiceModule(dispatchConfig),
            RouterGuiceModule(dispatchConfig.routing),
            TransformerGuiceModule(dispatchConfig),
            object : AbstractModule() {
                override fun configure() {
                    // Expose each non-null connector specific property as a named binding.
                    for ((k, v) in dispatchConfig.connectorSpecificProps) {
                        if (v != null) {
                            // The key is the value's runtime class plus the property name, so a
                            // consumer must inject that exact class with @Named(k). Null values
                            // are skipped because toInstance does not accept null.
                            bind(v.javaClass).annotatedWith(Names.named(k)).toInstance(v)
                        }
                    }
                    // Bound through a provider, so binTransforms is read from dispatchConfig each
                    // time BinTransformConfig is injected, not once when the binding is made.
                    bind(BinTransformConfig::class.java).toProvider { dispatchConfig.binTransforms }
                    bind(XdrExchangeDispatchConfig::class.java).toInstance(dispatchConfig)

                    // Modules from the outbound config are installed into every dispatch injector
                    // this class creates.
                    for (module in config.getRecordInjectorModules()) {
                        install(module)
                    }
                }
            }
        )
    }

    /**
     * When no custom transformer is configured, this module adds no TransformerConfig binding to
     * the child.
     */
    private class TransformerGuiceModule(private val dispatchConfig: XdrExchangeDispatchConfig) : AbstractModule() {
        override fun configure() {
            val customOutboundRecordTransformerConfig = dispatchConfig.customTransformer
                ?: return
            // The unmodifiable view stops injected consumers from changing params, but it still
            // reflects any later change to the underlying map.
            bind(TransformerConfig::class.java).toInstance(
                TransformerConfig(Collections.unmodifiableMap(customOutboundRecordTransformerConfig.params))
            )
        }
    }

    /**
     * Declared inner so the batching provider can reach the enclosing class's Kafka Avro batch
     * factory.
     */
    private inner class FormatterGuiceModule(private val dispatchConfig: XdrExchangeDispatchConfig) : AbstractModule() {
        private val formatConfig = dispatchConfig.messageFormat

        override fun configure() {
            // Batching and custom formatting are independent checks, so a custom format with
            // batching enabled gets both the single-record and the batch bindings.
            if (dispatchConfig.isBatchingEnabled) {
                bindBatching()
            }
            if (formatConfig is CustomOutboundMessageFormatConfig) {
                bindCustomFormatter(formatConfig)
            }
        }

        private fun bindCustomFormatter(formatConfig: CustomOutboundMessageFormatConfig) {
            bind(FormatterConfig::class.java).toInstance(
                FormatterConfig(Collections.unmodifiableMap(formatConfig.params))
            )
            if (formatConfig is InboundTransformerConfig) {
                bind(InboundMessageTransformerConfig::class.java).toInstance(formatConfig.inboundMessageTransformerConfig)
            }
            // A custom format without formatterClass adds no Formatter binding in this module.
            if (formatConfig.formatterClass != null) {
                bind(object : TypeLiteral<Formatter<OutboundMetadata>>() {}).to(formatConfig.formatterClass)
            }
        }

        private fun bindBatching() {
            bind(BatchingConfig::class.java).toInstance(dispatchConfig.batching)
            if (formatConfig is KafkaAvroOutboundMessageFormatConfig) {
                // The provider is unscoped, so each injection of the batch formatter calls the
                // factory again. Presence of the Optional was already checked in createInjector.
                bind(object : TypeLiteral<BatchFormatter<OutboundMetadata>>() {}).toProvider(Provider {
                    kafkaAvroBatchRecordGeneratorFactory.get()
                        .get(dispatchConfig)
                })
            } else {
                // Types are tested in this order and the first match wins. For example, an Avro
                // config with a record schema gets the record generator, and any other Avro schema
                // gets the map generator.
                val batchFormatterClass: Class<out BatchFormatter<OutboundMetadata>?> =
                    if (formatConfig is AvroOutboundMessageFormatConfig) {
                        if (formatConfig.isAvroRecordSchema()) {
                            AvroRecordBatchOutboundRecordGenerator::class.java
                        } else {
                            AvroMapBatchOutboundRecordGenerator::class.java
                        }
                    } else if (formatConfig is CustomOutboundMessageFormatConfig) {
                        // A custom format with batching enabled must set batchFormatterClass; if
                        // it is null, configuring this module throws and creation of the child
                        // injector fails.
                        formatConfig.batchFormatterClass!!
                    } else if (formatConfig is FlatJsonOutboundMessageFormatConfig) {
                        FlatJsonBatchOutboundRecordGenerator::class.java
                    } else if (formatConfig is JsonOutboundMessageFormatConfig) {
                        JsonBatchOutboundRecordGenerator::class.java
                    } else if (formatConfig is MessagePackOutboundMessageFormatConfig) {
                        MessagePackBatchOutboundRecordGenerator::class.java
                    } else {
                        // Any other format type with batching enabled fails child injector
                        // creation with this exception.
                        throw Exception("unknown message format config for batching $formatConfig")
                    }

                bind(object : TypeLiteral<BatchFormatter<OutboundMetadata>>() {}).to(batchFormatterClass)
            }
        }
    }
}
