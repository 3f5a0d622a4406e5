/*
 * Declares what every outbound format config offers and how Jackson picks the implementation. The
 * mode property names the subtype. An absent or unknown mode falls back to
 * MissingTypeIdFormatConfig, which the custom deserializers then reject.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Formatter configuration. Describes the modes in which a
 * context can be formatted in, such as avro, json and flat-json
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "mode", defaultImpl = MissingTypeIdFormatConfig::class, visible = true)
@JsonSubTypes(value = [
    JsonSubTypes.Type(value = JsonOutboundMessageFormatConfig::class, name = "json"),
    JsonSubTypes.Type(value = MessagePackOutboundMessageFormatConfig::class, name = "message-pack"),
    JsonSubTypes.Type(value = FlatJsonOutboundMessageFormatConfig::class, name = "flat-json"),
    JsonSubTypes.Type(value = AvroOutboundMessageFormatConfig::class, name = "avro"),
    JsonSubTypes.Type(value = KafkaAvroOutboundMessageFormatConfig::class, name = "kafka-avro"),
    JsonSubTypes.Type(value = XdrOutboundMessageFormatConfig::class, name = "xdr"),
    JsonSubTypes.Type(value = CustomOutboundMessageFormatConfig::class, name = "custom")
])
/**
 * Unknown keys are dropped silently rather than failing. This also covers the mode key itself,
 * which visible=true passes on to the subtype.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
interface OutboundMessageFormatConfig {
    /**
     * Each implementation shown defaults this to true when the key is omitted.
     */
    val stringifyMapKeys: Boolean
    /**
     * Implementations shown here ignore the batching flag.
     */
    @Throws(Exception::class)
    fun validate(isBatchingEnabled: Boolean)
}
