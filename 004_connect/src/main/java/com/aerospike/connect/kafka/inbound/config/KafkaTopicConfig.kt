/*
 * Holds one Kafka topic's settings for turning sink records into Aerospike operations, and checks
 * them. Without explicit settings the operation is a write that updates existing records and the
 * transformer is the default one, with an empty map and a false flag. validate checks the
 * operation first, then the transformer against SinkRecord, then the mapping.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.config.InvalidRecordError
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.kafka.inbound.transformer.KafkaInboundDefaultMessageTransformer
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import org.apache.kafka.connect.sink.SinkRecord
import java.lang.reflect.ParameterizedType

data class KafkaTopicConfig(
    override val mapping: RecordMappingConfig? = null,

    @JsonProperty(value = "invalid-record", required = true)
    val invalidRecordError: InvalidRecordError,

    @JsonProperty(value = "aerospike-operation")
    override val aerospikeOperation: AerospikeOperationConfig = AerospikeWriteOperationConfig(RecordExistsAction.UPDATE),

    // Also accepts 'custom-message-transform'
    @JsonProperty(value = "message-transformer")
    @JsonAlias("custom-message-transform")
    override val inboundMessageTransformerConfig: InboundMessageTransformerConfig = InboundMessageTransformerConfig(
        KafkaInboundDefaultMessageTransformer::class.java,
        emptyMap(),
        false
    )
) : InboundSourceConfig {
    fun validate() {
        aerospikeOperation.validate()
        InboundMessageTransformerValidator.validateInboundMessageTransform(
            inboundMessageTransformerConfig,
            SinkRecord::class.java
        )
        validateMapping()
    }

    private fun validateMapping() {
        val (transformerType, isDefault) = extractTransformerInfo(KafkaInboundDefaultMessageTransformer::class.java)
        // A mapping is needed when the default transformer is used or when the transformer type is
        // a ParameterizedType; any other transformer must work without one.
        val validateMapping = isDefault || transformerType is ParameterizedType

        if (validateMapping) {
            // Bins are required only for the default transformer; a null mapping here fails
            // validation.
            mapping?.let { it.validate(aerospikeOperation, isBinsRequired = isDefault, isDefault) }
                ?: throw Exception("mapping required, is missing")
        } else {
            // A mapping would go unused by this transformer, so defining one is rejected.
            if (mapping != null) throw Exception("mapping should not be defined")
        }
    }
}
