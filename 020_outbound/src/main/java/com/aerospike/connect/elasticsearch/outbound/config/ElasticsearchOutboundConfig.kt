/*
 * Holds the Elasticsearch connector's outbound configuration: the shared outbound settings, which
 * go straight to DefaultOutboundConfig, plus the es-client section and the error codes to ignore.
 * Jackson maps the hyphenated JSON keys onto constructor parameters. Any key left out takes a
 * default declared here, and several of these defaults come from the companion object. validate
 * runs the base checks first, then the client and error-code checks. getRecordInjectorModules
 * supplies the Guice binding for the Elasticsearch batch filter, and equals, hashCode and toString
 * extend the base versions with the client config.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.aerospike.connect.elasticsearch.outbound.batching.ElasticsearchBatchFilter
import com.aerospike.connect.elasticsearch.outbound.formatter.ElasticsearchDefaultBatchFormatter
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.batching.BatchFilter
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfigInitializer
import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.inject.AbstractModule
import com.google.inject.Module

/**
 * Parameter defaults are evaluated left to right, so the batching default sees whichever
 * messageFormat was already chosen. destinationIdSource becomes null when no default initializer
 * is registered.
 */
class ElasticsearchOutboundConfig(
    @JsonProperty("bin-transforms")
    binTransforms: BinTransformConfig? = null,

    routing: RoutingConfig? = null,

    @JsonProperty("format")
    messageFormat: OutboundMessageFormatConfig = defaultFormatConfig,

    @JsonProperty("record-ordering")
    recordOrdering: RecordOrderingConfig? = null,

    @JsonProperty("custom-transformer")
    customTransformer: CustomOutboundRecordTransformerConfig? = null,

    batching: BatchingConfig? =
        DefaultXdrExchangeProcessingConfig.getDefaultBatching(messageFormat),

    @JsonProperty("doc-id")
    destinationIdSource: DynamicFieldSource? = DefaultXdrExchangeProcessingConfigInitializer.defaultInitializer?.defaultDestinationIdSource,

    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),

    service: ConnectServerConfig = ConnectServerConfig(ports = listOf(8080)),
    
    logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),

    @JsonProperty("port-based-config")
    portBasedRecordProcessingConfig: Map<Int, DefaultXdrExchangeProcessingConfig> = emptyMap(),

    @JsonProperty("es-client")
    val elasticsearchClientConfig: ElasticsearchClientConfig,

    @JsonProperty("ignore-error-codes")
    override val ignoreErrors: Set<Any> = emptySet(),
) : DefaultOutboundConfig(
    binTransforms,
    routing,
    messageFormat,
    recordOrdering,
    customTransformer,
    batching,
    destinationIdSource,
    namespaces,
    service,
    logging,
    portBasedRecordProcessingConfig,
    ignoreErrors,
) {
    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>,
    ) {
        // The four allowed-class lists go to the base checks unchanged. Only after those checks
        // pass are the client config and the error codes checked.
        super.validate(
            validInbuiltFormatClasses,
            validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses,
            validCustomRouteClasses,
        )
        elasticsearchClientConfig.validate()
        // Jackson fills a Set<Any> with whatever the JSON holds, so each entry must be an Int. For
        // example, [404, 409] passes, while [404, "409"] fails because the quoted value stays a
        // String.
        require(ignoreErrors.all { it is Int }) {
            "ignore-error-codes should be a set of integers, found ${ignoreErrors.joinToString()}"
        }
    }

    // Guice resolves any request for BatchFilter through this module as ElasticsearchBatchFilter.
    override fun getRecordInjectorModules(): List<Module> = listOf(
        object : AbstractModule() {
            override fun configure() {
                bind(BatchFilter::class.java)
                    .to(ElasticsearchBatchFilter::class.java)
            }
        },
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because runtime classes are compared, a subclass instance never equals this one, and the
        // cast below cannot fail.
        if (javaClass != other?.javaClass) return false
        // The parent compares its own fields, so only the client config is compared here.
        if (!super.equals(other)) return false

        other as ElasticsearchOutboundConfig

        return elasticsearchClientConfig == other.elasticsearchClientConfig
    }

    override fun hashCode(): Int {
        // Folds the client config into the parent hash with the usual multiplier of 31, which
        // keeps hashCode consistent with equals.
        var result = super.hashCode()
        result = 31 * result + elasticsearchClientConfig.hashCode()
        return result
    }

    override fun toString(): String {
        return "ElasticsearchOutboundConfig(elasticsearchClientConfig=$elasticsearchClientConfig), base=${super.toString()}"
    }

    companion object {
        /**
         * These lists match the element types of validate's parameters.
         * ElasticsearchOutboundMetadata is the only class listed as custom format metadata.
         */
        val validCustomFormatMetadataClasses = listOf<Class<out OutboundMetadata>>(
            ElasticsearchOutboundMetadata::class.java
        )

        val validCustomRoutingClasses = listOf(String::class.java)

        val validInbuiltFormatClasses = listOf<Class<out OutboundMessageFormatConfig>>(
            CustomOutboundMessageFormatConfig::class.java
        )
    
        
        /**
         * Flat JSON and JSON are the payload formats listed, and flat JSON is the payload that the
         * default format uses.
         */
        val validInbuiltPayloadFormatClasses = listOf<Class<out OutboundMessageFormatConfig>>(
            FlatJsonOutboundMessageFormatConfig::class.java,
            JsonOutboundMessageFormatConfig::class.java,
        )

        val defaultBatchingConfig = BatchingConfig()
        
        /**
         * The cast is unchecked because a class literal cannot carry BatchFormatter's type
         * argument. The default format batches with ElasticsearchDefaultBatchFormatter and uses a
         * flat JSON payload configured with "metadata".
         */
        @Suppress("UNCHECKED_CAST")
        val defaultFormatConfig = CustomOutboundMessageFormatConfig(
            batchFormatterClass = ElasticsearchDefaultBatchFormatter::class.java as Class<out BatchFormatter<OutboundMetadata>>,
            payloadFormat = FlatJsonOutboundMessageFormatConfig("metadata"),
        )
    }
}
