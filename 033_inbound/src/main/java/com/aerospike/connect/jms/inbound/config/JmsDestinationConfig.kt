/*
 * Holds the settings for consuming one JMS destination into Aerospike, bound from JSON with
 * defaults for everything except the parsing section. A caller runs validate(), which checks the
 * three numeric limits and then hands off to the operation, transformer and parsing configs before
 * checking the mapping. Whether a mapping must or must not be present depends on the transformer
 * info, and every mapping field is then screened for key-based sources.
 */
package com.aerospike.connect.jms.inbound.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.config.DynamicKeyFieldConfig
import com.aerospike.connect.inbound.config.FieldConfig
import com.aerospike.connect.inbound.config.FieldSource
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.config.MultiBinMappingConfig
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.config.SingleBinMappingConfig
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.jms.inbound.transformer.JmsInboundDefaultMessageTransformer
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import javax.jms.Message

/**
 * The default operation writes with RecordExistsAction.UPDATE, and the old name
 * "custom-message-transform" is still accepted for the transformer setting.
 */
data class JmsDestinationConfig(

    @JsonProperty("session-ratio")
    val sessionRatio: Int = 1,

    @JsonProperty("jms-transaction-size")
    val jmsTransactionSize: Int = 16,

    @JsonProperty("jms-message-receive-timeout")
    val jmsMessageReceiveTimeout: Long = 100,

    @JsonProperty("aerospike-operation")
    override val aerospikeOperation: AerospikeOperationConfig = AerospikeWriteOperationConfig(RecordExistsAction.UPDATE),

    @JsonProperty(required = true)
    @JsonDeserialize(using = MessageFormatConfigDeserializer::class)
    val parsing: MessageFormatConfig,

    override val mapping: RecordMappingConfig? = null,

    @JsonAlias("custom-message-transform")
    @JsonProperty("message-transformer")
    override val inboundMessageTransformerConfig: InboundMessageTransformerConfig = InboundMessageTransformerConfig(
        JmsInboundDefaultMessageTransformer::class.java,
        emptyMap(),
        false,
    ),
) : InboundSourceConfig {
    /**
     * Stops at the first failing check by throwing a plain Exception, so only one problem is
     * reported per call; for example, sessionRatio 0 fails here, while a receive timeout of 0
     * passes.
     */
    fun validate() {
        if (sessionRatio < 1) {
            throw Exception("session ratio should be >= 1")
        }

        if (jmsTransactionSize < 1) {
            throw Exception("transaction size should be >= 1")
        }

        if (jmsMessageReceiveTimeout < 0) {
            throw Exception("message receive timeout should be >= 0")
        }

        // Numeric checks run first, then the nested configs, and the mapping check comes last.
        aerospikeOperation.validate()
        InboundMessageTransformerValidator.validateInboundMessageTransform(inboundMessageTransformerConfig, Message::class.java)
        parsing.validate()
        validateMapping()
    }

    private fun validateMapping() {
        // The default transformer class is passed in so that the returned flag can tell whether
        // the configured transformer is that default.
        val (inputType, isDefaultTransformer) = extractTransformerInfo(JmsInboundDefaultMessageTransformer::class.java)
        // A mapping is needed for the default transformer or when the InboundMessage check on the
        // transformer's input type passes; otherwise a mapping must be absent.
        if (isDefaultTransformer || InboundMessageTransformerValidator.isAssignableFrom(InboundMessage::class.java, inputType)) {
            if (mapping == null) {
                throw Exception("mapping required, is missing")
            }
            // After the null check above, mapping is known to be non-null here, and the same flag
            // fills both boolean arguments.
            mapping.validate(aerospikeOperation, isDefaultTransformer, isDefaultTransformer)
            validateFieldSource(mapping)
        } else if (mapping != null) {
            throw Exception("mapping should not be defined")
        }
    }

    // JMS messages carry no key, so no field may be sourced from the key.
    private fun validateFieldSource(mapping: RecordMappingConfig) {
        // Key-field and digest are checked directly; namespace, set and ttl are checked only when
        // they are dynamic, so a static value turns into null and passes.
        validateFieldSource(mapping.keyField) { "key-field" }
        validateFieldSource(mapping.digest) { "digest" }
        validateFieldSource((mapping.namespace as? DynamicKeyFieldConfig)?.fieldConfig) { "namespace" }
        validateFieldSource((mapping.set as? DynamicKeyFieldConfig)?.fieldConfig) { "set" }
        validateFieldSource((mapping.ttl as? DynamicKeyFieldConfig)?.fieldConfig) { "ttl" }
        mapping.bins.let { bins ->
            when (bins) {
                is SingleBinMappingConfig -> validateFieldSource(bins.fieldConfig) { "single-bin" }
                is MultiBinMappingConfig -> {
                    // The all-key-fields option is rejected outright, regardless of the per-bin
                    // sources.
                    if (bins.allKeyFields) {
                        throw IllegalArgumentException("all-key-fields should be false as JMS message doesn't have key")
                    }
                    bins.map.forEach { (bin, fieldConfig) ->
                        validateFieldSource(fieldConfig) { bin }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * A null config, or one with no source, falls through to else and passes; the name lambda runs
     * only when building the error.
     */
    private fun validateFieldSource(fieldConfig: FieldConfig?, field: () -> String) {
        when (fieldConfig?.source) {
            FieldSource.KEY_FIELD,
            FieldSource.KEY,
            -> throw IllegalArgumentException("${field()} can not have source 'key' or 'key-field'")
            else -> {}
        }
    }
}
