/*
 * Holds one topic's inbound settings and validates them. validate runs the Aerospike operation
 * check, then the transformer check against Pulsar's Record type, then the mapping check, so the
 * earliest failing step decides the error. The mapping check works out whether a record mapping is
 * required or forbidden, and bars any mapped field from reading the message key.
 */
package com.aerospike.connect.pulsar.inbound.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.config.DynamicKeyFieldConfig
import com.aerospike.connect.inbound.config.FieldSource
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.config.InvalidRecordError
import com.aerospike.connect.inbound.config.MultiBinMappingConfig
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.config.SingleBinMappingConfig
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.pulsar.inbound.transformer.PulsarInboundDefaultMessageTransformer
import com.fasterxml.jackson.annotation.JsonProperty
import org.apache.pulsar.functions.api.Record

import java.lang.reflect.Type

import kotlin.Pair

/**
 * When fields are omitted, invalid records default to IGNORE, the operation defaults to a write
 * that updates existing records, and the transformer defaults to the default Pulsar transformer
 * with empty parameters and the flag false.
 */
data class PulsarTopicConfig(
    override val mapping: RecordMappingConfig? = null,
    @JsonProperty("invalid-record")
    val invalidRecordError: InvalidRecordError = InvalidRecordError.IGNORE,

    @JsonProperty("aerospike-operation")
    override val aerospikeOperation: AerospikeOperationConfig =
        AerospikeWriteOperationConfig(
            recordExistsAction = RecordExistsAction.UPDATE
        ),

    @JsonProperty("message-transformer")
    override val inboundMessageTransformerConfig: InboundMessageTransformerConfig =
        InboundMessageTransformerConfig(
            PulsarInboundDefaultMessageTransformer::class.java,
            emptyMap(),
            false,
        ),

    ) : InboundSourceConfig {

    fun validate() {
        aerospikeOperation.validate()
        InboundMessageTransformerValidator.validateInboundMessageTransform(
            inboundMessageTransformerConfig,
            Record::class.java
        ) // Fails if transformer incorrect

        validateMapping()
    }

    private fun validateMapping() {
        // The pair's second element is treated as whether the default transformer is in use. The
        // first element is the type tested against InboundMessage below.
        val transformerInfo: Pair<Type, Boolean> =
            extractTransformerInfo(PulsarInboundDefaultMessageTransformer::class.java)
        val typeToBropModelVisitor: Type = transformerInfo.first
        val isDefaultTransformer: Boolean = transformerInfo.second

        // A mapping is required when the default transformer is used or the type is assignable to
        // InboundMessage. For example, a non-default transformer whose type is not an
        // InboundMessage must leave mapping null, or the else branch throws.
        if (isDefaultTransformer
            || InboundMessageTransformerValidator.isAssignableFrom(InboundMessage::class.java, typeToBropModelVisitor)
        ) {
            if (mapping == null) {
                throw Exception("mapping required, is missing")
            }
            // mapping is a val, so the null check above smart-casts it. The same flag is passed
            // for both trailing parameters.
            mapping.validate(
                aerospikeOperation,
                isDefaultTransformer,
                isDefaultTransformer,
            )
            validateFieldSource(mapping)
        } else {
            if (mapping != null) {
                throw Exception("mapping should not be defined")
            }
        }
    }

    private fun validateFieldSource(mapping: RecordMappingConfig) {
        // A static namespace, set or ttl yields null through the as? cast, and a null source
        // passes, so only dynamic ones are effectively checked.
        validateFieldSource(mapping.keyField?.source) { "key-field" }
        validateFieldSource(mapping.digest?.source) { "digest" }
        validateFieldSource((mapping.namespace as? DynamicKeyFieldConfig)?.fieldConfig?.source) { "namespace" }
        validateFieldSource((mapping.set as? DynamicKeyFieldConfig)?.fieldConfig?.source) { "set" }
        validateFieldSource((mapping.ttl as? DynamicKeyFieldConfig)?.fieldConfig?.source) { "ttl" }

        // Bin mappings of any other kind fall into the empty else branch and get no source check.
        when (val binsMapping = mapping.bins) {
            is MultiBinMappingConfig -> {
                // require throws IllegalArgumentException, unlike the plain Exception thrown
                // elsewhere in this class.
                require(!binsMapping.allKeyFields) {
                    "all-key-fields should be false as Pulsar key is an optional String"
                }

                binsMapping.map.forEach { (name, bin) ->
                    validateFieldSource(bin.source) { name }
                }
            }

            is SingleBinMappingConfig -> validateFieldSource(binsMapping.fieldConfig.source) { "single-bin" }
            else -> {}
        }
    }

    /**
     * The field name is a lambda, so it is built only when the check fails. A null source passes
     * because null never equals KEY_FIELD.
     */
    private fun validateFieldSource(fieldSource: FieldSource?, field: () -> String) {
        require(fieldSource != FieldSource.KEY_FIELD) {
            "${field()} can not have source 'key-field'"
        }
    }
}
