/*
 * Holds one topic's inbound settings: an optional record mapping, the required invalid-record
 * handling, an Aerospike operation that defaults to a write updating existing records, and a
 * message transformer that defaults to the Kafka default one. Validation runs its checks in a
 * fixed order, and the first failure throws and stops it.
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
    val mapping: RecordMappingConfig? = null,
    @param:JsonProperty("invalid-record", required = true)
    val invalidRecordError: InvalidRecordError,
    @param:JsonProperty("aerospike-operation")
    val aerospikeOperation: AerospikeOperationConfig
        = AerospikeWriteOperationConfig(RecordExistsAction.UPDATE),

    @param:JsonProperty("message-transformer")
    @param:JsonAlias("custom-message-transform")
    override val inboundMessageTransformerConfig: InboundMessageTransformerConfig =
        InboundMessageTransformerConfig(KafkaInboundDefaultMessageTransformer::class.java, mapOf(), false)
) : InboundSourceConfig {
    fun validate() {
        // The operation is checked first, so its error is reported before any transformer or
        // mapping error.
        aerospikeOperation.validate()

        // The transformer is checked against SinkRecord, the record type this sink receives.
        InboundMessageTransformerValidator.validateInboundMessageTransform(inboundMessageTransformerConfig,
            SinkRecord::class.java)

        validateMapping()
    }

    private fun validateMapping() {
        // The destructured pair gives a parameter type and a flag for whether the default
        // transformer is the one in use.
        val (paramType, isDefaultTransformer) = extractTransformerInfo(KafkaInboundDefaultMessageTransformer::class.java)
        // A mapping is required for the default transformer or a parameterized type. Otherwise any
        // mapping is rejected.
        if (isDefaultTransformer || paramType is ParameterizedType) {
            if(mapping == null){
                throw Exception("mapping required, is missing")
            }
            // The same flag is passed for both boolean arguments.
            mapping.validate(aerospikeOperation, isDefaultTransformer,isDefaultTransformer)
        }
        else
            if (mapping != null) {
                throw Exception("mapping should not be defined")
            }
    }
}
