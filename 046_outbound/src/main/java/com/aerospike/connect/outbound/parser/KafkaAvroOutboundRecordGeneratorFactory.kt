/*
 * Declares an indexing operator that maps a Kafka Avro message format config to an outbound record
 * generator.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig

interface KafkaAvroOutboundRecordGeneratorFactory {
    operator fun get(config: KafkaAvroOutboundMessageFormatConfig): OutboundRecordGenerator
}
