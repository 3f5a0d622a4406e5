/*
 * Supplies the Elasticsearch defaults and checks used when XDR exchange dispatch configs are
 * built. Message format, batching and destination id source come from fixed defaults. A
 * "bulk-request-config" property gets a default for BaseOutboundConfig dispatch configs and is
 * otherwise parsed from a raw map by the unknown-property handler. The handler converts the value
 * and checks its timeout before validateConnectorSpecificProps compares it with the destination id
 * source, which only acts on a converted BulkRequestConfig.
 */
package com.aerospike.connect.elasticsearch.outbound

import co.elastic.clients.elasticsearch._types.Time

import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchOutboundConfig
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.config.BaseOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeDispatchConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfigInitializer
import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.config.DynamicFieldSourceNone
import com.aerospike.connect.outbound.config.DynamicFieldSourceSystemDefault
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.elasticsearch.config.UpdateOperationConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.fasterxml.jackson.databind.ObjectMapper

class ElasticsearchDefaultXdrInitializer(connector: ElasticsearchOutboundConnector): DefaultXdrExchangeProcessingConfigInitializer {

    /**
     * Registers the connector's config-parsing module, so convertValue in the handler uses the
     * same mix-ins and deserializers as the main config parsing.
     */
    val objectMapper = ObjectMapper().apply { registerModule(connector.getConfigParsingJsonModule()) }

    override val defaultMessageFormat: OutboundMessageFormatConfig get() = ElasticsearchOutboundConfig.defaultFormatConfig

    override val defaultBatching: BatchingConfig get() = ElasticsearchOutboundConfig.defaultBatchingConfig

    /**
     * With no destination id source by default, an update operation mapping fails validation
     * unless the dispatch config sets its own source.
     */
    override val defaultDestinationIdSource: DynamicFieldSource? get() = DynamicFieldSourceNone()

    override fun getDefaultConnectorSpecificProps(dispatchConfig: DefaultXdrExchangeDispatchConfig): Map<String, Any> {
        // only a BaseOutboundConfig gets a default bulk request config,
        // otherwise no default props
        return if (dispatchConfig is BaseOutboundConfig) {
            // A builder with no settings gives the bulk request config its built-in defaults.
            mapOf("bulk-request-config" to BulkRequestConfig.builder().build())
        } else {
            mapOf()
        }
    }

    override fun getUnknownPropertiesHandler(): (name: String, value: Any?) -> Any? {
        // The returned handler receives each unrecognised property's name and raw value and
        // returns the parsed value. Any name other than "bulk-request-config" throws.
        return { name, value ->
            when(name) {
                "bulk-request-config" -> {
                    if (value !is Map<*,*>) throw IllegalArgumentException("invalid value for bulk-request-config: $value")
                    // convertValue maps the raw map's keys onto BulkRequestConfig fields. The `!!`
                    // throws if the conversion yields null.
                    val bulkRequestConfig = objectMapper.convertValue(value, BulkRequestConfig::class.java)!!
                    validateBulkRequestConfig(bulkRequestConfig)
                    bulkRequestConfig
                }
                else -> throw Exception("unknown property $name")
            }
        }
    }
    
    override fun validateConnectorSpecificProps(xdrExchangeDispatchConfig: XdrExchangeDispatchConfig) {
        // Only a value the handler has already converted to BulkRequestConfig is checked; any
        // other value passes silently.
        val bulkRequestConfig = xdrExchangeDispatchConfig.connectorSpecificProps["bulk-request-config"]
        if (bulkRequestConfig != null && bulkRequestConfig is BulkRequestConfig) {
            if (bulkRequestConfig.aerospikeWriteOperationMapping is UpdateOperationConfig) {
                val destinationIdSource = xdrExchangeDispatchConfig.destinationIdSource
                // For example, an update mapping with DynamicFieldSourceNone or no source at all
                // throws, because an update needs a real document id.
                if (destinationIdSource == null
                        || destinationIdSource is DynamicFieldSourceNone
                        || destinationIdSource is DynamicFieldSourceSystemDefault) {
                    throw IllegalArgumentException("aerospike-write-operation-mapping" +
                            " type update can't use ${destinationIdSource?.javaClass} for doc-id")
                }
            }
        }
    }
    
    private fun validateBulkRequestConfig(bulkRequestConfig: BulkRequestConfig) {
        // A null timeout is skipped. Otherwise the text is handed to the Elasticsearch client's
        // Time builder and a null result is rejected.
        bulkRequestConfig.timeout?.let { timeout ->
            val timeAsCalled = Time.Builder().time(timeout).build()
            if (timeAsCalled == null) {
                throw IllegalArgumentException("invalid timeout config value $timeout")
            }
        }
    }
}
