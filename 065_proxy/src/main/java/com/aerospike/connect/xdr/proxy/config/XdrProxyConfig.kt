/*
 * Holds the proxy's parsed configuration and checks it. The constructor maps JSON properties onto
 * DefaultOutboundConfig, fixes routing to a placeholder static route, and casts the deserialized
 * message-transformer value to OutboundMessageFormatConfig. The companion lists the format and
 * metadata classes the connector accepts and registers the namespace and dispatch deserializers
 * into a Jackson module; that module must be used to read the config so nested entries reach those
 * deserializers. validate runs the base checks, then the Aerospike client checks, then the
 * error-code checks at top, namespace and set levels, and wraps each failure with its location.
 */
package com.aerospike.connect.xdr.proxy.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeDispatchConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.StaticOutboundRoutingConfig
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.module.SimpleModule

/**
 * messageFormat is typed Any and cast in the super call, so a value that is not an
 * OutboundMessageFormatConfig throws ClassCastException during construction. ignoreErrors is
 * Set<Any> so non-integer codes still parse and are rejected later by validateErrorCodes. service
 * defaults to port 8080.
 */
class XdrProxyConfig(
    service: ConnectServerConfig = ConnectServerConfig(ports = listOf(8080)),
    logging: LoggingConfig = LoggingConfig(),
    @JsonProperty(value = "aerospike", required = true) val aerospikeClient: AerospikeClientConfig,
    @JsonProperty("record-ordering") recordOrdering: RecordOrderingConfig? = null,
    @JsonProperty("message-transformer")
    @JsonDeserialize(using = OutboundMessageFormatConfigDeserializer::class)
    messageFormat: Any = XdrOutboundMessageFormatConfig(),
    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),
    @JsonProperty("ignore-error-codes")
    override val ignoreErrors: Set<Any> = emptySet()
) : DefaultOutboundConfig(
    // Routing is not used by the proxy.
    routing = StaticOutboundRoutingConfig(OutboundRouteType.TOPIC, "unused"),
    messageFormat = messageFormat as OutboundMessageFormatConfig,
    recordOrdering = recordOrdering,
    namespaces = namespaces,
    service = service,
    logging = logging,
    ignoreErrors = ignoreErrors
) {
    companion object {
        /**
         * The connector hands this list to the base validation, making the plain XDR format the
         * only inbuilt one.
         */
        val validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>> = listOf(
                XdrOutboundMessageFormatConfig::class.java
        )

        val validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>> = listOf(
                OutboundMetadata::class.java
        )

        /**
         * Called from the connector's getConfigParsingJsonModule on the module used to parse the
         * config.
         */
        fun addDeserializers(module: SimpleModule) {
            module.addDeserializer(
                    DefaultXdrExchangeNamespaceConfig::class.java,
                    DefaultXdrExchangeNamespaceConfigDeserializer()
            )
            module.addDeserializer(
                    DefaultXdrExchangeDispatchConfig::class.java,
                    DefaultXdrExchangeDispatchConfigDeserializer()
            )
        }
    }

    override fun validate(
            validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
            validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
            validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
            validCustomRouteClasses: List<Class<*>>
    ) {
        super.validate(
                validInbuiltFormatClasses,
                validInbuiltPayloadFormatClasses,
                validCustomFormatMetadataClasses,
                validCustomRouteClasses
        )

        // The wrapped message uses the exception's own message, or its cause's message when that
        // is null.
        try {
            this.aerospikeClient.validate()
        } catch (e: Exception) {
            throw Exception("invalid aerospike config: ${e.message ?: e.cause?.message}", e)
        }

        validateErrorCodes(this.ignoreErrors)
        // The nested try blocks wrap a set failure twice. For example, a set s1 in namespace ns1
        // with code "abc" gives "invalid config for namespace ns1: invalid config for set s1:
        // invalid error code [abc]".
        this.namespaces.forEach { (namespace, config) ->
            try {
                validateErrorCodes(config.ignoreErrors)
                config.sets.forEach { (set, setConfig) ->
                    try {
                        validateErrorCodes(setConfig.ignoreErrors)
                    } catch (e: Exception) {
                        throw Exception("invalid config for set $set: ${e.message ?: e.cause?.message}", e)
                    }
                }
            } catch (e: Exception) {
                throw Exception("invalid config for namespace $namespace: ${e.message ?: e.cause?.message}", e)
            }
        }
    }

    private fun validateErrorCodes(ignoreErrors: Set<Any>) {
        // Only Int passes this check. For example, {1, "x", 3.5} keeps [x, 3.5] and throws
        // "invalid error code [x, 3.5]"; an empty set passes.
        val nonIntegerErrorCodes = ignoreErrors.filter { it !is Int }
        if (nonIntegerErrorCodes.isNotEmpty())
            throw IllegalArgumentException("invalid error code $nonIntegerErrorCodes")
    }

    /**
     * The class must match exactly and the base fields must be equal; of this class's own fields,
     * only aerospikeClient is compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as XdrProxyConfig

        return aerospikeClient == other.aerospikeClient
    }

    /**
     * Combines the base hash with aerospikeClient using the multiplier 31, which keeps it
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + aerospikeClient.hashCode()
        return result
    }
}
