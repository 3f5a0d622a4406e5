/*
 * Configures a user-supplied Formatter class with free-form params and an optional nested payload
 * format. The JSON creator takes no stringifyMapKeys, so configs bound from JSON always have it
 * false. validate refuses a nested custom format and otherwise delegates to the nested format,
 * wrapping any error it raises.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class CustomOutboundMessageFormatConfig(
    val formatterClass: Class<out Formatter<*>>,
    val params: Map<String, Any> = emptyMap(),
    override val stringifyMapKeys: Boolean = false,
    val payloadFormat: OutboundMessageFormatConfig? = null
) : OutboundMessageFormatConfig {

    @JsonCreator
    constructor(
        @JsonProperty("class", required = true)
        formatterClass: Class<out Formatter<*>>,
        params: Map<String, Any> = emptyMap(),
        @JsonProperty("payload-format")
        payloadFormat: OutboundMessageFormatConfig? = null
    ) : this(formatterClass, params, false, payloadFormat)

    override fun validate() {
        // Only one level of custom format is allowed, so a nested custom format is refused before
        // its own validate runs.
        if (payloadFormat is CustomOutboundMessageFormatConfig) {
            throw Exception("invalid inbuilt payload-format in custom format - $payloadFormat")
        }
        try {
            // A null payloadFormat passes with no checks.
            payloadFormat?.validate()
        } catch (e: Exception) {
            throw Exception("invalid payload-format in custom format - ${e.message}", e)
        }
    }

}
