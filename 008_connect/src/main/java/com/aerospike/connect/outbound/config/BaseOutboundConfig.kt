/*
 * Holds the top-level outbound connector configuration: defaults shared by all namespaces,
 * per-namespace overrides, the server and logging settings, and overrides keyed by service port.
 * Validation runs the inherited namespace checks, then the service and logging checks, then each
 * port config, and finally confirms that every port key is a configured service port. Dispatch
 * lookup uses a port's own config when one exists and otherwise falls back to the namespace-based
 * lookup in the superclass. Equality, hashing and the string form cover every constructor property
 * as well as the superclass state.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * This class is responsible for dividing the configuration to the config for each namespace.
 * Any portion of the user-provided configuration which is independent of the namespace
 * remains in this class, and becomes the default configuration for all namespaces.
 *
 * @property binTransforms bin transformations that are applied for all namespaces
 *
 * @property routing routing applied by default for all namespaces
 *
 * @property messageFormat format to serialize XDRExchangeRecords to by default for all namespaces
 *
 * @property customTransformer custom transformer to apply by default for all namespaces
 *
 * @property namespaces map of namespaces to namespace configurations
 *
 * @property service connector server configuration
 *
 * @property logging logging configuration for the system
 *
 * @property portBasedRecordProcessingConfig map of service ports to their processing configurations
 */
abstract class BaseOutboundConfig(
    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,
    override val routing: RoutingConfig? = null,
    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null,
    @JsonProperty("custom-transformer")
    override val customTransformer: CustomOutboundRecordTransformerConfig? = null,
    override val namespaces: Map<String, XdrExchangeNamespaceConfig> = emptyMap(),
    override val service: ConnectServerConfig = ConnectServerConfig(ports = listOf(8080)),
    override val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty("port-based-config")
    override val portBasedRecordProcessingConfig: Map<Int, XdrExchangeProcessingConfig> = emptyMap()
) : BaseXdrExchangeProcessingConfig(
    binTransforms = binTransforms,
    routing = routing,
    messageFormat = messageFormat,
    customTransformer = customTransformer,
    namespaces = namespaces
), OutboundConfig {
    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    ) {
        // Inherited checks run first, and the first exception thrown stops every later step, so
        // namespace-level errors surface before service, logging or port errors.
        super.validate(
            validInbuiltFormatClasses = validInbuiltFormatClasses,
            validCustomFormatMetadataClasses = validCustomFormatMetadataClasses,
            validCustomRouteClasses = validCustomRouteClasses
        )

        // Service and logging have non-null defaults (port 8080, console logging enabled), so both
        // are always validated even when the user config omits them.
        service.validate()
        logging.validate()

        portBasedRecordProcessingConfig.forEach { (port, config) ->
            try {
                config.validate(
                    validInbuiltFormatClasses = validInbuiltFormatClasses,
                    validCustomFormatMetadataClasses = validCustomFormatMetadataClasses,
                    validCustomRouteClasses = validCustomRouteClasses
                )
            } catch (e: Exception) {
                // Wraps any failure with the port number and keeps the original as the cause; a
                // bad format on port 8081 reports "invalid config for port=8081: " followed by the
                // inner message.
                throw Exception("invalid config for port=$port: ${e.message}", e)
            }
        }

        // Runs only after every port config has passed its own validation, so a port entry that is
        // both malformed and not served reports the content error first.
        validatePorts()
    }

    /**
     * A config is a leaf only when both override maps are empty; a single namespace or port entry
     * makes it a parent of nested configs.
     */
    override fun isLeafConfig() =
        namespaces.isEmpty() && portBasedRecordProcessingConfig.isEmpty()

    override fun getXdrExchangeDispatchConfig(
        port: Int,
        namespace: String,
        set: String?
    ): Array<XdrExchangeDispatchConfig> {
        // When the port has an entry, namespace resolution in the superclass is skipped for that
        // port, and the namespace and set are resolved inside the port's config instead.
        val portConfig = portBasedRecordProcessingConfig[port]
        if (portConfig != null) {
            return portConfig.getXdrExchangeDispatchConfig(namespace, set)
        }
        return super.getXdrExchangeDispatchConfig(namespace, set)
    }

    private fun validatePorts() {
        // Collects keys missing from service.allServicePorts; with the default ports [8080], an
        // entry for 9090 makes require throw IllegalArgumentException naming [9090].
        val extraPorts = portBasedRecordProcessingConfig
            .keys
            .filter { port -> port !in service.allServicePorts }

        require(extraPorts.isEmpty()) {
            "port-based-config ports $extraPorts not configured for the service"
        }
    }

    protected final override fun fixParentForChildren() {
        super.fixParentForChildren()

        // Only DefaultXdrExchangeDispatchConfig entries receive this object as parent; other
        // XdrExchangeProcessingConfig implementations are left unchanged.
        portBasedRecordProcessingConfig.forEach { (_, config) ->
            if (config is DefaultXdrExchangeDispatchConfig) {
                config.setParent(this)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact runtime class match, so instances of two different subclasses never
        // compare equal, even when every field matches.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as BaseOutboundConfig

        if (binTransforms != other.binTransforms) return false
        if (routing != other.routing) return false
        if (messageFormat != other.messageFormat) return false
        if (customTransformer != other.customTransformer) return false
        if (namespaces != other.namespaces) return false
        if (service != other.service) return false
        if (logging != other.logging) return false
        if (portBasedRecordProcessingConfig != other.portBasedRecordProcessingConfig) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the superclass hash, then folds in each property with multiplier 31, with
        // null counting as 0, matching the fields compared in equals.
        var result = super.hashCode()
        result = 31 * result + (binTransforms?.hashCode() ?: 0)
        result = 31 * result + (routing?.hashCode() ?: 0)
        result = 31 * result + (messageFormat?.hashCode() ?: 0)
        result = 31 * result + (customTransformer?.hashCode() ?: 0)
        result = 31 * result + namespaces.hashCode()
        result = 31 * result + service.hashCode()
        result = 31 * result + logging.hashCode()
        result = 31 * result + portBasedRecordProcessingConfig.hashCode()
        return result
    }

    override fun toString(): String {
        // The label is fixed as BaseOutboundConfig whatever the subclass, and superclass-only
        // state is not printed.
        return "BaseOutboundConfig(binTransforms=$binTransforms, routing=$routing, " +
            "messageFormat=$messageFormat, customTransformer=$customTransformer, " +
            "namespaces=$namespaces, service=$service, logging=$logging, " +
            "portBasedRecordProcessingConfig=$portBasedRecordProcessingConfig)"
    }
}
