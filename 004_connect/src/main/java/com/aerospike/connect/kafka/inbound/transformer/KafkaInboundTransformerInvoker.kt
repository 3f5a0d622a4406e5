/*
 * Supplies the Kafka-specific hooks that the base transformer invoker calls. One converts a
 * SinkRecord to an intermediate record, and the others decide whether a custom transformer's
 * declared types fit the record. Each hook casts its generic message to SinkRecord.
 */
package com.aerospike.connect.kafka.inbound.transformer

import com.aerospike.connect.inbound.InboundMetrics
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton
import org.apache.kafka.connect.sink.SinkRecord
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

@Singleton
class KafkaInboundTransformerInvoker @Inject constructor(
    aerospikeRecordConverter: AerospikeRecordConverter,
    inboundMetrics: InboundMetrics
) :
    AbstractInboundTransformerInvoker(aerospikeRecordConverter, inboundMetrics) {

    override fun <T> getIntermediateInboundRecord(message: T): IntermediateInboundRecord {
        return KafkaRecord.validateAndConvert(message as SinkRecord)
    }

    /**
     * Only the first type argument is checked against the key's runtime class, and a null key
     * always counts as compatible. For example, a declared String key type with an Integer key
     * returns false.
     */
    override fun <T> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean {
        val inboundMessage = message as SinkRecord
        val actualTypes = typeParam.actualTypeArguments
        if (inboundMessage.key() != null && !((actualTypes[0] as Class<*>).isAssignableFrom(inboundMessage.key().javaClass))) {
            return false
        }
        return true
    }

    /**
     * True for SinkRecord itself or any of its supertypes, such as Object.
     */
    override fun isRowTypeCustomTransformer(type: Type): Boolean =
        type is Class<*> && type.isAssignableFrom(SinkRecord::class.java)
}
