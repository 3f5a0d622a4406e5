/*
 * Adapts the shared transformer-invoker logic to Kafka SinkRecord messages. It converts a message
 * to the intermediate record form and answers the type checks that decide whether a custom
 * transformer fits a record. Every message is cast to SinkRecord, so callers must pass only
 * SinkRecords.
 */
package com.aerospike.connect.kafka.inbound.transformer

import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.kafka.inbound.converter.KafkaRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import org.apache.kafka.connect.sink.SinkRecord

@Singleton
class KafkaInboundTransformerInvoker @Inject
constructor(
    aerospikeRecordConverter: AerospikeRecordConverter
) : AbstractInboundTransformerInvoker(
    aerospikeRecordConverter) {

    override fun <T : Any?> getIntermediateInboundRecord(message: T): IntermediateInboundRecord =
        KafkaRecord.validateAndConvert((message as SinkRecord))

    // Checks only the first type argument against the runtime class of the key. For a transformer
    // typed for String keys, a String key or a null key passes, while an Integer key is rejected.
    override fun <T : Any?> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean {
        val record = message as SinkRecord
        val actualTypeArguments = typeParam.actualTypeArguments
        if (record.key()!=null) {
            // This cast fails if the first type argument is itself parameterized or a wildcard
            // rather than a plain Class.
            val clazz = actualTypeArguments[0] as Class<*>
            if (!clazz.isAssignableFrom(record.key().javaClass)) {
                return false
            }
        }
        return true
    }

    // True when type is SinkRecord or one of its supertypes, such as Object, because the test is
    // whether a SinkRecord can be assigned to it.
    override fun isRowTypeCustomTransformer(type: Type): Boolean {
        return type is Class<*> && type.isAssignableFrom(SinkRecord::class.java)
    }
}
