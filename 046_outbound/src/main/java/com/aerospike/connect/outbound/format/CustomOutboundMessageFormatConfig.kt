package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

open class CustomOutboundMessageFormatConfig(
    val formatterClass: Class<out Formatter<OutboundMetadata>>?,
    val batchFormatterClass: Class<out BatchFormatter<OutboundMetadata>>?,
    val params: Map<String, Any> = mapOf(),
    override val stringifyMapKeys: Boolean = true,
    val payloadFormat: OutboundMessageFormatConfig? = null
) : OutboundMessageFormatConfig {

    /**
     * Accepts both the class and formatter-class keys for the formatter. No key is bound to
     * stringify-map-keys, so configs read through this constructor always get false.
     */
    @JsonCreator
    constructor(
        @JsonAlias("formatter-class")
        @JsonProperty("class")
        formatterClass: Class<out Formatter<OutboundMetadata>>? = null,
        @JsonProperty("batch-formatter-class")
        batchFormatterClass: Class<out BatchFormatter<OutboundMetadata>>? = null,
        params: Map<String, Any> = mapOf(),
        @JsonProperty("payload-format")
        payloadFormat: OutboundMessageFormatConfig? = null
    ) : this(formatterClass, batchFormatterClass, params, false, payloadFormat)

    override fun validate(isBatchingEnabled: Boolean) {
        // A custom format cannot nest another custom format as its payload description.
        if (payloadFormat is CustomOutboundMessageFormatConfig) {
            throw Exception("invalid inbuilt payload-format in custom format - $payloadFormat")
        }

        // Example: with batching on and only batch-formatter-class set, validation passes; with
        // both classes set, the second check fails.
        if (isBatchingEnabled) {
            if (batchFormatterClass == null) {
                throw IllegalArgumentException("batch-formatter-class should be configured when batching is enabled")
            }
            if (formatterClass != null) {
                throw IllegalArgumentException("cannot set formatter-class when batching is enabled")
            }
        } else {
            if (formatterClass == null) {
                throw IllegalArgumentException("formatter-class should be configured")
            }
            if (batchFormatterClass != null) {
                throw IllegalArgumentException("cannot set batch-formatter-class when batching is disabled")
            }
        }

        // The payload format is always checked as unbatched, whatever the batching mode is. Its
        // error message is folded into the outer message so the cause appears on one line.
        try {
            payloadFormat?.validate(false)
        } catch (e: Exception) {
            throw Exception("invalid payload-format in custom format - ${e.message}", e)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so a subclass instance never equals a base-class instance, even
        // with equal fields.
        if (javaClass != other?.javaClass) return false

        other as CustomOutboundMessageFormatConfig

        if (formatterClass != other.formatterClass) return false
        if (batchFormatterClass != other.batchFormatterClass) return false
        if (params != other.params) return false
        if (stringifyMapKeys != other.stringifyMapKeys) return false
        if (payloadFormat != other.payloadFormat) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same five properties that equals compares, using a multiplier of 31; null
        // properties contribute 0.
        var result = formatterClass?.hashCode() ?: 0
        result = 31 * result + (batchFormatterClass?.hashCode() ?: 0)
        result = 31 * result + params.hashCode()
        result = 31 * result + stringifyMapKeys.hashCode()
        result = 31 * result + (payloadFormat?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CustomOutboundMessageFormatConfig(formatterClass=$formatterClass, batchFormatterClass=$batchFormatterClass, params=$params, stringifyMapKeys=$stringifyMapKeys, payloadFormat=$payloadFormat)"
    }
}
