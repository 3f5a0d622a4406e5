/*
 * Turns a JMS Message into an Aerospike record operation using the configured mapping. The
 * injected parser converts the message into an IntermediateInboundRecord. The inherited transform
 * then applies the destination's mapping, its Aerospike operation and the client's socket and
 * total timeouts.
 */
package com.aerospike.connect.jms.inbound.transformer

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundDefaultMessageTransformer
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.parser.JmsMessageParser

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.jms.Message

@Singleton
class JmsInboundDefaultMessageTransformer @Inject constructor(
    private val inboundSourceConfig: InboundSourceConfig,
    private val jmsMessageParser: JmsMessageParser,
    private val aerospikeClientConfig: AerospikeClientConfig,
    aerospikeRecordConverter: AerospikeRecordConverter
) : AbstractInboundDefaultMessageTransformer(aerospikeRecordConverter), InboundMessageTransformer<Message> {
    /**
     * Parsing runs before any config checks, so a parse failure surfaces before a missing mapping
     * does.
     */
    override fun transform(record: Message): AerospikeRecordOperation {
        val intermediateInboundRecord: IntermediateInboundRecord = jmsMessageParser.parse(record)
        // Throws ClassCastException if the bound InboundSourceConfig is not a
        // JmsDestinationConfig.
        val topicConfig = inboundSourceConfig as JmsDestinationConfig

        // A destination without a mapping throws NullPointerException here for every message.
        val mappingConfig = topicConfig.mapping!!

        // Both timeouts come from the shared client config, so every destination uses the same
        // values.
        return transform(
            mappingConfig,
            intermediateInboundRecord,
            topicConfig.aerospikeOperation,
            aerospikeClientConfig.socketTimeout,
            aerospikeClientConfig.totalTimeout
        )
    }
}
