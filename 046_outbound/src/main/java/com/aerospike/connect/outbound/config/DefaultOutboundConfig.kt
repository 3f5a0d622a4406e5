/*
 * Holds the top-level outbound settings as an immutable object built from Jackson-annotated
 * constructor parameters, with kebab-case keys such as bin-transforms and format mapped onto
 * property names, and with every value passed unchanged to BaseOutboundConfig. Per-namespace
 * overrides sit in namespaces as DefaultXdrExchangeNamespaceConfig values, and per-port overrides
 * sit in portBasedRecordProcessingConfig. After construction, the init block calls
 * fixParentForChildren, and equals, hashCode and toString then cover every constructor value on
 * top of the base class results.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Optional sections are nullable and default to null, while service, logging and the collections
 * default to concrete values: an instance built with no arguments listens on port 8080, logs to
 * the console and has no namespace, port or ignored-error entries.
 */
open class DefaultOutboundConfig(
    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,

    override val routing: RoutingConfig? = null,

    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null,

    @JsonProperty("record-ordering")
    override val recordOrdering: RecordOrderingConfig? = null,

    @JsonProperty("custom-transformer")
    override val customTransformer: CustomOutboundRecordTransformerConfig? = null,

    override val batching: BatchingConfig? = null,

    @JsonAlias("doc-id")
    @JsonProperty("message-key")
    override val destinationIdSource: DynamicFieldSource? = null,

    override val namespaces: Map<
        String,
        @JvmSuppressWildcards DefaultXdrExchangeNamespaceConfig
        > = emptyMap(),

    override val service: ConnectServerConfig = ConnectServerConfig(ports = listOf(8080)),

    override val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),

    @JsonProperty("port-based-config")
    override val portBasedRecordProcessingConfig:
    Map<Int, @JvmSuppressWildcards DefaultXdrExchangeProcessingConfig> = emptyMap(),

    @JsonProperty("ignore-error-codes")
    override val ignoreErrors:
    Set<Any> = emptySet()
) : BaseOutboundConfig(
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
    ignoreErrors
) {
    // This call sits in the subclass init block because the backing fields of these overriding
    // vals are assigned only after the superclass constructor returns, so reading them from the
    // base constructor would still see null.
    init {
        fixParentForChildren()
    }

    // Requires the exact same runtime class, so an instance of a subclass of this open class never
    // equals a plain DefaultOutboundConfig, and it also requires base class equality before it
    // compares each property; because ignoreErrors is a Set<Any>, an element 5 and an element "5"
    // count as different codes.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as DefaultOutboundConfig

        if (binTransforms != other.binTransforms) return false
        if (routing != other.routing) return false
        if (messageFormat != other.messageFormat) return false
        if (recordOrdering != other.recordOrdering) return false
        if (customTransformer != other.customTransformer) return false
        if (batching != other.batching) return false
        if (destinationIdSource != other.destinationIdSource) return false
        if (namespaces != other.namespaces) return false
        if (service != other.service) return false
        if (logging != other.logging) return false
        if (portBasedRecordProcessingConfig != other.portBasedRecordProcessingConfig) return false
        if (ignoreErrors != other.ignoreErrors) return false

        return true
    }

    // Folds every property that equals compares into the base hash, so equal objects get equal
    // hashes; each step computes 31 * result + h, and a null section adds 0, so a base hash of 1
    // with binTransforms null gives 31 after the first step.
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (binTransforms?.hashCode() ?: 0)
        result = 31 * result + (routing?.hashCode() ?: 0)
        result = 31 * result + (messageFormat?.hashCode() ?: 0)
        result = 31 * result + (recordOrdering?.hashCode() ?: 0)
        result = 31 * result + (customTransformer?.hashCode() ?: 0)
        result = 31 * result + (batching?.hashCode() ?: 0)
        result = 31 * result + (destinationIdSource?.hashCode() ?: 0)
        result = 31 * result + namespaces.hashCode()
        result = 31 * result + service.hashCode()
        result = 31 * result + logging.hashCode()
        result = 31 * result + portBasedRecordProcessingConfig.hashCode()
        result = 31 * result + ignoreErrors.hashCode()
        return result
    }

    // Labels ignoreErrors as ignoreErrorCodes, which follows the ignore-error-codes key and not
    // the property name; the base class string is left out.
    override fun toString(): String {
        return "DefaultOutboundConfig(" +
            "binTransforms=$binTransforms, " +
            "routing=$routing, " +
            "messageFormat=$messageFormat, " +
            "recordOrdering=$recordOrdering, " +
            "customTransformer=$customTransformer, " +
            "batching=$batching, " +
            "destinationIdSource=$destinationIdSource, " +
            "namespaces=$namespaces, " +
            "service=$service, " +
            "logging=$logging, " +
            "portBasedRecordProcessingConfig=$portBasedRecordProcessingConfig, " +
            "ignoreErrorCodes=$ignoreErrors" +
            ")"
    }
}
