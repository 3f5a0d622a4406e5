/*
 * Holds one level of outbound dispatch settings, filled from configuration by Jackson. It can link
 * to a parent level through `parent`. `getXdrExchangeDispatchConfig` resolves the whole chain:
 * each field takes this level's value, else the parent's, else an initializer default for format
 * and batching. `validate` first checks this level's own sections, then checks the generic types
 * of custom formatters and routers by reflection, and finally checks the resolved config. Set
 * `parent` before calling `validate` or resolving, so inherited values are seen.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.Reflection
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.Formatter
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfigHelper
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.CustomOutboundRoutingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.routing.Router
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty

open class DefaultXdrExchangeDispatchConfig(
        @param:JsonProperty("bin-transforms")
        override val binTransforms: BinTransformConfig? = null,
        override val routing: RoutingConfig? = null,
        @param:JsonProperty("format")
        override val messageFormat: OutboundMessageFormatConfig? = null,
        @param:JsonProperty("record-ordering")
        override val recordOrdering: RecordOrderingConfig? = null,
        @param:JsonProperty("custom-transformer")
        override val customTransformer: CustomOutboundRecordTransformerConfig? = null,
        override val batching: BatchingConfig? = null,
        @param:JsonAlias("doc-id")
        @param:JsonProperty("message-key")
        override val destinationIdSource: DynamicFieldSource? = null,
        @param:JsonProperty("ignore-error-codes")
        override val ignoreErrors: Set<Any> = emptySet(),
) : XdrExchangeDispatchConfig {
    /**
     * Assigned after construction and never set by `merge`. Null marks the top of the chain, where
     * resolving merges against nothing but initializer defaults.
     */
    var parent: XdrExchangeDispatchConfig? = null

    /**
     * Properties actually given for this level: accepted unknown keys from deserialization, or the
     * combined properties copied in by `merge`.
     */
    private val specifiedConnectorProps = mutableMapOf<String, Any>()

    /**
     * `Map.plus` lets right-hand entries win, so a given value overrides a default. Example:
     * defaults {a=1, b=2} plus specified {a=5} gives {a=5, b=2}.
     */
    override val connectorSpecificProps: Map<String, Any>
        get() = (initializer?.getDefaultConnectorSpecificProps(this) ?: emptyMap()) + specifiedConnectorProps

    /** A property the configuration classes do not know is the connector's own, if its initializer takes it. */
    @JsonAnySetter
    fun setConnectorSpecificProp(name: String, value: Any?) {
        // If there is no initializer or it has no handler, any unrecognised key fails
        // deserialization with this exception.
        val handler = initializer?.getUnknownPropertiesHandler() ?: throw Exception("unknown property $name")
        // What is stored is the handler's result, not the raw value. A null result drops the
        // property.
        handler(name, value)?.let { specifiedConnectorProps[name] = it }
    }

    override fun validate(validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
                          validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
                          validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
                          validCustomRouteClasses: List<Class<*>>) {
        // Validates this level's own sections as written, before inheritance.
        binTransforms?.validate()
        routing?.validate()
        validateCustomRouting(validCustomRouteClasses)

        validateMessageFormat(validInbuiltFormatClasses)
        validateCustomFormatting(validCustomFormatMetadataClasses, validInbuiltPayloadFormatClasses)
        // The format's check depends on whether batching is enabled.
        messageFormat?.validate(isBatchingEnabled)

        customTransformer?.validate()
        recordOrdering?.validate()
        batching?.validate()
        initializer?.validateConnectorSpecificProps(this)

        // Resolved copy with parent values and initializer defaults filled in. The
        // required-section checks below use it, so a child may leave routing or format to its
        // parent.
        val config = getXdrExchangeDispatchConfig()

        // Returns true in this class. A subclass that overrides it to false skips the
        // missing-section errors.
        if (isLeafConfig()) {
            if (config.routing == null && config.messageFormat == null) {
                throw Exception("missing routing and format configuration")
            } else if (config.routing == null) {
                throw Exception("missing routing configuration")
            } else if (config.messageFormat == null) {
                throw Exception("missing format configuration")
            }
        }

        // Only a warning: validation still passes with both sections set.
        if (config.binTransforms != null && config.messageFormat is XdrOutboundMessageFormatConfig) {
            log.warn { "bin-transforms is ignored if the format is xdr" }
        }
    }

    private fun validateMessageFormat(validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>) {
        messageFormat?.let { format ->
            if (format !is CustomOutboundMessageFormatConfig) {
                // The match is on the exact runtime class, so a subclass of a listed format class
                // is rejected.
                if (!validInbuiltFormatClasses.contains(format.javaClass)) {
                    val messageFormatName = OutboundMessageFormatConfigHelper.getConfigYamlName(format::class.java)
                    val validFormatNames = OutboundMessageFormatConfigHelper.getConfigYamlNames(validInbuiltFormatClasses).joinToString(", ")
                    throw Exception("invalid message format=$messageFormatName, should be one of [$validFormatNames]")
                }
            }
        }
    }

    private fun validateCustomFormatting(customMetadataClasses: List<Class<out OutboundMetadata>>,
                                         validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>) {
        // Applies only to custom formats. They need an inbuilt payload format from the allowed
        // list, and a formatter whose type argument is an allowed metadata class.
        if (messageFormat is CustomOutboundMessageFormatConfig) {
            val customFormat = messageFormat as CustomOutboundMessageFormatConfig
            customFormat.payloadFormat?.let { format ->
                if (!validInbuiltFormatClasses.contains(format.javaClass)) {
                    val messageFormatName = OutboundMessageFormatConfigHelper.getConfigYamlName(format::class.java)
                    val validFormatNames = OutboundMessageFormatConfigHelper.getConfigYamlNames(validInbuiltFormatClasses).joinToString(", ")
                    throw Exception("invalid payload-format=$messageFormatName in custom format, should be one of [$validFormatNames]")
                }
            }

            // A batch formatter formats the batches when no formatter is set.
            val formatterClass = customFormat.formatterClass ?: customFormat.batchFormatterClass
            // If `formatterClass` is set, the class must implement `Formatter`. If only
            // `batchFormatterClass` is set, it must implement `BatchFormatter`. For example, a
            // batch formatter implementing `BatchFormatter<M>` passes only if `M` is in the
            // metadata list.
            val expectedInterface = if (customFormat.formatterClass != null) Formatter::class.java else BatchFormatter::class.java
            val actualTypeArguments = Reflection.findActualTypeParameters(formatterClass!!, expectedInterface)

            // Fails if there is not exactly one resolved type argument, or if that argument is not
            // one of the listed metadata classes.
            if (actualTypeArguments.size != 1 || !customMetadataClasses.contains(actualTypeArguments[0])) {
                val validTypes = customMetadataClasses.joinToString(", ") { "${expectedInterface.simpleName}<$it>" }

                throw Exception("$formatterClass should implement one of [$validTypes]")
            }
        }
    }

    private fun validateCustomRouting(customRouteClasses: List<Class<*>>) {
        // Only custom routing is checked. The router class must resolve `Router` to one type
        // argument from the allowed list.
        if (routing is CustomOutboundRoutingConfig) {
            val routerClass = (routing as CustomOutboundRoutingConfig).routerClass
            val expectedInterface = Router::class.java
            val actualTypeArguments = Reflection.findActualTypeParameters(routerClass, expectedInterface)
            val validTypes = customRouteClasses.joinToString(", ") { "Router<$it>" }

            // No single resolvable type argument, for example a raw or unresolved `Router`, gets
            // the general message.
            if (actualTypeArguments.size != 1) {
                throw Exception("$routerClass should implement one of [$validTypes]")
            }

            // A resolved but disallowed type argument gets a message naming the argument found.
            if (!customRouteClasses.contains(actualTypeArguments[0])) {
                throw Exception("$routerClass implements Router<${actualTypeArguments[0]}>, should implement one of [$validTypes]")
            }
        }
    }

    override fun isLeafConfig(): Boolean = true

    override fun merge(incoming: XdrExchangeDispatchConfig?): XdrExchangeDispatchConfig {
        // Builds a new instance with `parent` left null. Each field takes this level's value
        // first, then `incoming`'s. Format and batching fall back last to initializer defaults.
        return DefaultXdrExchangeDispatchConfig(
                binTransforms = this.binTransforms ?: incoming?.binTransforms,
                routing = this.routing ?: incoming?.routing,
                messageFormat = this.messageFormat ?: incoming?.messageFormat ?: initializer?.defaultMessageFormat,
                recordOrdering = this.recordOrdering ?: incoming?.recordOrdering,
                customTransformer = this.customTransformer ?: incoming?.customTransformer,
                batching = this.batching ?: incoming?.batching ?: initializer?.defaultBatching,
                destinationIdSource = this.destinationIdSource ?: incoming?.destinationIdSource,
                ignoreErrors = this.ignoreErrors.ifEmpty { incoming?.ignoreErrors ?: emptySet() },
        ).also { it.specifiedConnectorProps.putAll((incoming?.connectorSpecificProps ?: emptyMap()) + connectorSpecificProps) }
    }

    override fun getXdrExchangeDispatchConfig(): XdrExchangeDispatchConfig {
        // Recurses to the top of the chain. For a child with null routing under a parent with
        // routing R, the result has routing R. Any routing set on the child wins over R.
        return merge(parent?.getXdrExchangeDispatchConfig())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DefaultXdrExchangeDispatchConfig

        if (binTransforms != other.binTransforms) return false
        if (routing != other.routing) return false
        if (messageFormat != other.messageFormat) return false
        if (customTransformer != other.customTransformer) return false
        if (recordOrdering != other.recordOrdering) return false
        if (batching != other.batching) return false
        if (destinationIdSource != other.destinationIdSource) return false
        if (ignoreErrors != other.ignoreErrors) return false
        // Compares the computed map, so initializer defaults also take part.
        if (connectorSpecificProps != other.connectorSpecificProps) return false
        if (parent != other.parent) return false

        return true
    }

    /**
     * Uses only some of the fields that `equals` compares, so equal objects still get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = binTransforms?.hashCode() ?: 0
        result = 31 * result + (routing?.hashCode() ?: 0)
        result = 31 * result + (messageFormat?.hashCode() ?: 0)
        result = 31 * result + (customTransformer?.hashCode() ?: 0)
        result = 31 * result + connectorSpecificProps.hashCode()
        // Only the presence of a parent counts, which avoids hashing up the chain.
        result = 31 * result + (if (parent != null) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "DefaultXdrExchangeDispatchConfig(binTransforms=$binTransforms, routing=$routing, messageFormat=$messageFormat, customTransformer=$customTransformer, parent=$parent)"
    }

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * A getter, so each access reads the current default initializer rather than one captured
         * when the class loaded.
         */
        private val initializer get() = DefaultXdrExchangeProcessingConfigInitializer.defaultInitializer
    }
}
