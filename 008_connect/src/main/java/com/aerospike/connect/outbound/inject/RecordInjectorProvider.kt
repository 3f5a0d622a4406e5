package com.aerospike.connect.outbound.inject

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FormatterConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.parser.KafkaAvroOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.router.CustomOutboundRoutingConfig
import com.aerospike.connect.outbound.router.inject.RouterGuiceModule
import com.aerospike.connect.outbound.routing.RouterConfig
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.transformer.TransformerConfig
import com.github.benmanes.caffeine.cache.Caffeine.newBuilder
import com.github.benmanes.caffeine.cache.LoadingCache
import com.google.inject.AbstractModule
import com.google.inject.Provider
import com.google.inject.Injector

import java.util.Collections
import java.util.Optional

import javax.inject.Inject
import javax.inject.Singleton

/**
 * This Guice provider knows how to retrieve the correct Guice injector based
 * on the request metadata and XDR metadata (i.e. Aerospike namespace)
 */
@Singleton
class RecordInjectorProvider @Inject constructor(
    val config: OutboundConfig,
    val injector: Injector,
    private val kafkaAvroStreamingRecordParserFactory:
    Optional<KafkaAvroOutboundRecordGeneratorFactory>) {

    // The design:
    // A client connecting to the given port could have multiple key
    // selectors (i.e. different namespaces and/or setBin values).
    // The requestMetadata consists of the port, and this is correlated to an
    // array of XdrExchangeDispatchConfigs.
    // A single dispatchConfig can correlate to 1 or more keys (i.e. the same
    // namespaces/setBins to the same set of outputs). There is a one-to-one
    // relationship between the dispatchConfig and the injector. That is there
    // is one injector for every dispatchConfig.
    // Essentially, this cache considers three values: original requestMetadata,
    // record metadata, and converted config data. However, only two values are
    // needed. So, the requestMetadata is split into port and record metadata
    // while the record metadata is split into namespace and set.  Therefore,
    // we can cache based on:
    //   1) namespace, set, and port: use case: finding all the dispatching
    //       instances correlating to a record
    //   2) dispatchConfig and port
    private val dispatchConfigToInjectorCache: LoadingCache<DispatcherCacheKey, Injector> = newBuilder()
        .build {
            // Keyed by port as well as dispatch config, so the same config used on two ports gets
            // two separate child injectors.
            val xdrExchangeDispatchConfig: XdrExchangeDispatchConfig = it.dispatchConfig
            createInjector(xdrExchangeDispatchConfig)
        }

    /**
     * No size or expiry limit is set, so entries stay for the life of this singleton. Each cached
     * array is handed to every caller, so callers must not modify it.
     */
    private val injectorCache: LoadingCache<InjectorCacheKey, Array<Injector>> = newBuilder()
        .build {
            val xdrExchangeDispatchConfigs: Array<XdrExchangeDispatchConfig> =
                config.getXdrExchangeDispatchConfig(it.port, it.namespace, it.set)

            // Multiple keys might have the same dispatch config. Pull
            // injectors from the dispatch config cache.
            xdrExchangeDispatchConfigs
                .map { dispatchConfig ->
                    dispatchConfigToInjectorCache[
                        DispatcherCacheKey(
                            it.port, dispatchConfig)]!!
                }.toTypedArray()
        }

    /**
     * A failed load is not cached, so a config error surfaces again on every lookup for that
     * namespace, set and port.
     */
    fun getInjectors(requestMetadata: RequestMetadata, metadata: XdrRecordMetadata): Array<Injector> {
        return injectorCache[
            InjectorCacheKey(
                metadata.key.namespace,
                metadata.key.set,
                requestMetadata.port)]!!
    }

    private fun createInjector(dispatchConfig: XdrExchangeDispatchConfig): Injector {

        // Fail before building the child injector: an Avro message format cannot work without the
        // optional record parser factory.
        if (dispatchConfig.messageFormat is KafkaAvroOutboundMessageFormatConfig
            && !kafkaAvroStreamingRecordParserFactory.isPresent) {
            throw Exception(
                "Kafka Avro streaming record parser not configured" +
                        " for config=${dispatchConfig.messageFormat}")
        }

        val routingConfig = dispatchConfig.routing
        val routerGuiceModule = RouterGuiceModule(
            routingConfig, injector)

        // The child sees every parent binding. Guice rejects binding a key here that the parent
        // already binds.
        return injector.createChildInjector(
            routerGuiceModule,
            object : AbstractModule() {
                override fun configure() {
                    // Bound through a provider, so binTransforms is read on each injection rather
                    // than once.
                    bind(BinTransformConfig::class.java)
                        .toProvider(Provider<BinTransformConfig> { dispatchConfig.binTransforms })
                    bind(XdrExchangeDispatchConfig::class.java)
                        .toInstance(dispatchConfig)
                    // Register the config params to be injected into the
                    // custom implementations post initialization.
                    if (routingConfig is CustomOutboundRoutingConfig) {
                        // The read-only view stops custom routers from changing the params.
                        // Changes to the underlying map still show through.
                        bind(RouterConfig::class.java)
                            .toInstance(
                                RouterConfig(
                                    Collections.unmodifiableMap(
                                        routingConfig.params)))
                    }
                    val formatConfig = dispatchConfig.messageFormat
                    // FormatterConfig is bound only for custom formats, so other formats cannot
                    // inject it.
                    if (formatConfig is CustomOutboundMessageFormatConfig) {
                        bind(FormatterConfig::class.java)
                            .toInstance(
                                FormatterConfig(
                                    Collections.unmodifiableMap(
                                        formatConfig.params)))
                    }
                    val transformerConfig =
                        dispatchConfig.customTransformer
                    // Without a custom transformer, TransformerConfig stays unbound in this
                    // injector.
                    if (transformerConfig != null) {
                        bind(TransformerConfig::class.java)
                            .toInstance(
                                TransformerConfig(
                                    Collections.unmodifiableMap(
                                        transformerConfig.params)))
                    }
                }
            })
    }
}
