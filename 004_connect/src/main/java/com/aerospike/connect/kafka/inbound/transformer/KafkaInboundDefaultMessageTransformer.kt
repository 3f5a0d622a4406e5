/*
 * Turns an incoming Kafka SinkRecord into an Aerospike record operation. Values that are already
 * operations pass through unchanged. All others go through the shared base-class transform, using
 * the topic's mapping and operation settings together with the client's socket and total timeouts.
 */
package com.aerospike.connect.kafka.inbound.transformer

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundDefaultMessageTransformer
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton
import org.apache.kafka.connect.sink.SinkRecord

@Singleton
class KafkaInboundDefaultMessageTransformer @Inject constructor(
    private val inboundSourceConfig: InboundSourceConfig,
    private val aerospikeClientConfig: AerospikeClientConfig,
    aerospikeRecordConverter: AerospikeRecordConverter
    ) :
    AbstractInboundDefaultMessageTransformer(aerospikeRecordConverter),
    InboundMessageTransformer<SinkRecord> {

    override fun transform(record: SinkRecord): AerospikeRecordOperation {
        // A value read by KafkaMessagePackConverter is already the Aerospike operation (as in 001's transformer).
        (record.value() as? AerospikeRecordOperation)?.let { return it }
        // The injected source config must be a KafkaTopicConfig, or this cast throws
        // ClassCastException. A missing mapping fails here, before the record is converted.
        val topicConfig = inboundSourceConfig as KafkaTopicConfig
        val mapping = topicConfig.mapping
            ?: throw Exception("invalid config, mapping config is null")

        val kafkaRecord = KafkaRecord.validateAndConvert(record)
        // Both timeouts come from the client config rather than the topic, so every topic shares
        // the same values.
        return super.transform(
            mapping, kafkaRecord, topicConfig.aerospikeOperation,
            aerospikeClientConfig.socketTimeout, aerospikeClientConfig.totalTimeout
        )
    }
}
