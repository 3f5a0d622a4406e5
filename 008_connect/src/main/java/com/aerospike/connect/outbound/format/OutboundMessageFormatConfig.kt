/*
 * Defines the base type of outbound message format configs. Jackson picks the concrete class from
 * the "mode" property, which must be one of seven names, and the property stays visible to the
 * chosen subtype. An object whose mode is missing or unknown becomes MissingTypeIdFormatConfig,
 * which the custom deserializers turn into an error.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "mode",
    defaultImpl = MissingTypeIdFormatConfig::class,
    visible = true,
)
@JsonSubTypes(
    JsonSubTypes.Type(value = JsonOutboundMessageFormatConfig::class, name = "json"),
    JsonSubTypes.Type(value = MessagePackOutboundMessageFormatConfig::class, name = "message-pack"),
    JsonSubTypes.Type(value = FlatJsonOutboundMessageFormatConfig::class, name = "flat-json"),
    JsonSubTypes.Type(value = AvroOutboundMessageFormatConfig::class, name = "avro"),
    JsonSubTypes.Type(value = KafkaAvroOutboundMessageFormatConfig::class, name = "kafka-avro"),
    JsonSubTypes.Type(value = XdrOutboundMessageFormatConfig::class, name = "xdr"),
    JsonSubTypes.Type(value = CustomOutboundMessageFormatConfig::class, name = "custom"),
)
interface OutboundMessageFormatConfig {

    val stringifyMapKeys: Boolean

    @Throws(Exception::class)
    fun validate()
}
