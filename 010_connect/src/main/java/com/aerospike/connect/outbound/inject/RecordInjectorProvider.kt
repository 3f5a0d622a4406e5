/*
 * Builds Guice child injectors for outbound records: one default, one per configured namespace and
 * one per namespace and set pair, each binding the parser, router and bin-transform settings for
 * that scope. All injectors are built once during construction and cached in maps, so later
 * lookups do no configuration work. Kafka Avro formats also get separate key and value
 * serializers.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.parser.inject.ParserGuiceModule
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.inject.RouterGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Injector
import io.confluent.kafka.serializers.KafkaAvroSerializer
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class RecordInjectorProvider @Inject constructor(
    val config: OutboundConfig,
    val injector: Injector
) {
    /**
     * These lateinit fields are assigned only in setupInjectors, which init calls, so they are set
     * before any lookup.
     */
    private lateinit var defaultInjector: Injector
    private lateinit var namespacesInjectors: Map<String, Injector>
    private lateinit var setsInjectors: Map<Pair<String, String>, Injector>

    init {
        setupInjectors()
    }

    // The most specific injector wins: set, then namespace, then default.
    fun getInjector(namespace: String, set: String? = null) : Injector {
        val namespaceInjector = namespacesInjectors[namespace]
        // A null set skips the pair lookup; for example ("ns1", "s1") with only ns1 configured
        // falls back to the ns1 injector.
        val setInjector = set?.let { setsInjectors[namespace to it] }
        return setInjector ?: namespaceInjector ?: defaultInjector
    }

    private fun setupInjectors() {
        defaultInjector = createInjector(
            config.messageFormat,
            config.routing,
            config.binTransforms
        )
        // Every configured namespace gets its own injector under the same key, even when its
        // settings equal the defaults.
        namespacesInjectors = config.namespaces.mapValues { (namespace, _) ->
            createInjector(
                config.getMessageFormat(namespace),
                config.getRouting(namespace),
                config.getBinTransforms(namespace)
            )
        }
        // Pairs from all namespaces are flattened into one map; associate keeps the last injector
        // for a repeated pair.
        setsInjectors = config.namespaces.flatMap { (namespace, namespaceConfig) ->
            namespaceConfig.sets.map { (set, _) ->
                (namespace to set) to createInjector(
                    config.getMessageFormat(namespace, set),
                    config.getRouting(namespace, set),
                    config.getBinTransforms(namespace, set)
                )
            }
        }.associate { it }
    }

    private fun createInjector(
        formatConfig: OutboundMessageFormatConfig,
        routingConfig: RoutingConfig,
        binTransformConfig: BinTransformConfig?
    ): Injector {
        // Key and value need separate serializer instances because each is configured with a
        // different isKey flag.
        val keySerializer = getKafkaSerializer(formatConfig, true)
        val valueSerializer = getKafkaSerializer(formatConfig, false)
        return injector.createChildInjector(
            ParserGuiceModule(formatConfig, keySerializer, valueSerializer),
            RouterGuiceModule(routingConfig),
            object : AbstractModule() {
                override fun configure() {
                    // A provider is used because the bin-transform configuration may be null.
                    bind(BinTransformConfig::class.java).toProvider(object :
                        Provider<BinTransformConfig> {
                        override fun get(): BinTransformConfig? = binTransformConfig
                    })
                }
            }
        )
    }

    private fun getKafkaSerializer(
        config: OutboundMessageFormatConfig,
        isKey: Boolean
    ): KafkaAvroSerializer? =
        if (config is KafkaAvroOutboundMessageFormatConfig) {
            KafkaAvroSerializer().apply { configure(config.props, isKey) }
        } else {
            // Formats other than Kafka Avro pass null serializers on to ParserGuiceModule.
            null
        }
}
