/*
 * Turns a Kafka sink record into an Aerospike put or delete operation. In Aerospike-record mode,
 * the record value must already be such an operation and is passed through unchanged. Otherwise,
 * the record is validated into a KafkaRecord and mapped, through the topic's mapping config, to a
 * key, bins and an optional TTL. Those parts are then wrapped in the operation type selected by
 * the topic's configured Aerospike operation.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.aerospike.AerospikeRecord
import com.aerospike.connect.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.aerospike.exception.ParsingException
import com.aerospike.connect.inbound.config.InboundTopicConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import javax.inject.Inject
import javax.inject.Singleton
import mu.KotlinLogging
import org.apache.kafka.connect.sink.SinkRecord

@Singleton
class KafkaInboundDefaultMessageTransformer @Inject constructor(
    private val inboundTopicConfig: InboundTopicConfig,
    private val kafkaInboundConfig: KafkaInboundConfig,
    private val aerospikeConverter: AerospikeRecordConverter,
) : InboundMessageTransformer<SinkRecord> {

    override fun transform(record: SinkRecord): AerospikeRecordOperation {
        return if (kafkaInboundConfig.processAsAerospikeRecords) {
            // In pass-through mode, any other value type, including a null value, fails here with
            // a ParsingException rather than later as a cast error.
            if (record.value() !is AerospikeRecordOperation) {
                throw ParsingException("Invalid record value, connector configured to handle Aerospike records. Expected record to be of type ${AerospikeRecordOperation::class.java}, but is ${record.value()?.javaClass} ")
            }
            log.trace { "processing record ${record.value()}" }
            record.value() as AerospikeRecordOperation
        } else {
            // Assumes the injected topic config is the Kafka variant; any other implementation
            // makes this cast throw a ClassCastException.
            val topicConfig = inboundTopicConfig as KafkaTopicConfig
            val mappingConfig = topicConfig.mapping
                ?: throw Exception("invalid config, mapping config is null")
            val kafkaRecord = KafkaRecord.validateAndConvert(record)
            val aerospikeRecord: AerospikeRecord =
                aerospikeConverter.extractRecord(mappingConfig, kafkaRecord)

            // Destructures the converted record. A null ttl means the expiration set by the write
            // policy from config is kept.
            val (key: Key, bins: List<com.aerospike.client.Bin>, ttl: Int?) = aerospikeRecord
            when (val op = topicConfig.aerospikeOperation) {
                is AerospikeWriteOperationConfig -> {
                    val policy: WritePolicy = op.toWritePolicy()
                    ttl?.let {
                        // A TTL taken from the record overrides the configured expiration; for
                        // example, a ttl of 3600 sets policy.expiration to 3600.
                        policy.expiration = ttl
                    }
                    AerospikePutOperation(key, policy, bins, op.ignoreErrorCodes)
                }
                is AerospikeDeleteOperationConfig -> {
                    // Delete operations use only the key and the policy; any TTL extracted from
                    // the record is ignored.
                    val policy: WritePolicy = op.toWritePolicy()
                    AerospikeDeleteOperation(key, policy, op.ignoreErrorCodes)
                }
                else -> {
                    // Any operation config subtype other than write or delete is rejected.
                    throw ConvertToAerospikeException("Unsupported ${AerospikeOperationConfig::class.java} implementation ${op.javaClass} found")
                }
            }
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
