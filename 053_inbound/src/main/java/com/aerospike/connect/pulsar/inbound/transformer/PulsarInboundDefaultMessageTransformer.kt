/*
 * Handles the default, non-custom path by turning each incoming Pulsar record into an Aerospike
 * record operation. The record is wrapped in PulsarRecord and passed to the shared base transform,
 * together with the topic's mapping, its configured operation, and the client's socket and total
 * timeouts. The singleton reads its injected configs again on every call.
 */
package com.aerospike.connect.pulsar.inbound.transformer

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundDefaultMessageTransformer
import com.aerospike.connect.pulsar.inbound.config.PulsarTopicConfig
import com.aerospike.connect.pulsar.inbound.converter.PulsarRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton
import org.apache.pulsar.client.api.schema.GenericRecord
import org.apache.pulsar.functions.api.Record

@Singleton
class PulsarInboundDefaultMessageTransformer @Inject constructor(
    private val inboundSourceConfig: InboundSourceConfig,
    private val aerospikeClientConfig: AerospikeClientConfig,
    aerospikeRecordConverter: AerospikeRecordConverter,
) : AbstractInboundDefaultMessageTransformer(aerospikeRecordConverter), InboundMessageTransformer<Record<GenericRecord>> {
    override fun transform(
        record: Record<GenericRecord>
    ): AerospikeRecordOperation {
        // The injected source config must be a PulsarTopicConfig that carries a mapping. Otherwise
        // the cast or the !! throws before any conversion starts.
        val topicConfig = inboundSourceConfig as PulsarTopicConfig
        val mappingConfig = topicConfig.mapping!!
        return super.transform(
            mappingConfig,
            PulsarRecord(record),
            topicConfig.aerospikeOperation,
            aerospikeClientConfig.socketTimeout,
            aerospikeClientConfig.totalTimeout
        )
    }
}
