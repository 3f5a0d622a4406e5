/*
 * Holds one Kafka topic's inbound settings as read from JSON by Jackson: the record mapping, the
 * required invalid-record handling and the Aerospike operation. When the operation is absent, it
 * defaults to a write with RecordExistsAction.UPDATE.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.inbound.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeWriteOperationConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class KafkaTopicConfig(
        @JsonProperty(required = true)
        val mapping: RecordMappingConfig,

        @JsonProperty(value = "invalid-record", required = true)
        @JsonDeserialize(using = InvalidRecordErrorDeserializer::class)
        val invalidRecordError: InvalidRecordError,

        @JsonProperty(value = "aerospike-operation")
        val aerospikeOperation: AerospikeOperationConfig
                = AerospikeWriteOperationConfig(
                        RecordExistsAction.UPDATE)
){
    /**
     * Checks the mapping against the operation type before the operation itself, so a missing or
     * surplus bins block is reported first.
     */
    fun validate() {

        // can be a write or delete operation
        mapping.validate(aerospikeOperation)

        aerospikeOperation.validate()
    }
}
