/*
 * Declares the common shape of outbound format settings and maps each mode value to its config
 * class for Jackson; every implementation supplies validate and the stringifyMapKeys flag.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * visible keeps mode on the object after the type is chosen, and a missing or unlisted mode yields
 * MissingTypeIdFormatConfig.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "mode",
    visible = true,
    defaultImpl = MissingTypeIdFormatConfig::class
)
@JsonSubTypes(
    JsonSubTypes.Type(value = JsonOutboundMessageFormatConfig::class, name = "json"),
    JsonSubTypes.Type(value = MessagePackOutboundMessageFormatConfig::class, name = "message-pack"),
    JsonSubTypes.Type(value = FlatJsonOutboundMessageFormatConfig::class, name = "flat-json"),
    JsonSubTypes.Type(value = AvroOutboundMessageFormatConfig::class, name = "avro"),
    JsonSubTypes.Type(value = KafkaAvroOutboundMessageFormatConfig::class, name = "kafka-avro"),
    JsonSubTypes.Type(value = AerospikeOutboundMessageFormatConfig::class, name = "aerospike"),
)
@JsonIgnoreProperties(ignoreUnknown = true)
interface OutboundMessageFormatConfig {

    @Throws(Exception::class)
    fun validate()

    val stringifyMapKeys: Boolean
}
