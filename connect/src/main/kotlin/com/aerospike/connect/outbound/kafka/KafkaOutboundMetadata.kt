package com.aerospike.connect.outbound.kafka

import com.aerospike.connect.outbound.format.OutboundMetadata

/**
 * Metadata of a record sent to Kafka: the Kafka message key.
 */
open class KafkaOutboundMetadata(val key: ByteArray?) : OutboundMetadata
