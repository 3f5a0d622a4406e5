/*
 * Decides whether a user's custom transformer can accept Pulsar records, and wraps each message as
 * a PulsarRecord for it. The base invoker checks the transformer's generic type arguments by
 * reflection and calls these overrides to test whether the key and message types fit. A
 * parameterized type counts as supported only if its raw type is assignable from Record and one of
 * its arguments is exactly GenericRecord.
 */
package com.aerospike.connect.pulsar.inbound.transformer

import com.aerospike.connect.inbound.InboundMetrics
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.pulsar.inbound.converter.PulsarRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import org.apache.pulsar.client.api.schema.GenericRecord
import org.apache.pulsar.functions.api.Record

@Singleton
class PulsarInboundTransformerInvoker @Inject constructor(
    aerospikeRecordConverter: AerospikeRecordConverter,
    inboundMetrics: InboundMetrics,
) : AbstractInboundTransformerInvoker(aerospikeRecordConverter, inboundMetrics){
    override fun <T> getIntermediateInboundRecord(message: T): IntermediateInboundRecord {
        return PulsarRecord(message as Record<GenericRecord>)
    }

    /**
     * Type argument 0 is the key type. A record with a present key is rejected unless that type
     * can hold a String, so Any passes and Long fails. Keyless records always pass.
     */
    override fun <T> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean {
        val pulsarMessage = message as Record<GenericRecord>
        val actualTypes = typeParam.actualTypeArguments
        if (pulsarMessage.key != null && pulsarMessage.key.isPresent &&
            !(actualTypes[0] as Class<*>).isAssignableFrom(String::class.java)) {
            return false
        }
        return true
    }

    override fun isRowTypeCustomTransformer(type: Type): Boolean {
        return type is ParameterizedType &&
                this.isSupportedParameterizedType(type)
    }

    /**
     * Type argument 1 is the message type. A plain class must be a supertype of the record's
     * runtime class. A parameterized type must pass isSupportedParameterizedType. Any other kind
     * of type gives false.
     */
    override fun <T : Any> isMessageCompatible(actualTypes: Array<Type>, message: T): Boolean {
        val pulsarMessage = message as Record<*>
        return if (actualTypes[1] is Class<*>) {
            (actualTypes[1] as Class<*>).isAssignableFrom(pulsarMessage.javaClass)
        } else actualTypes[1] is ParameterizedType && isSupportedParameterizedType(actualTypes[1] as ParameterizedType)
    }

    private fun isSupportedParameterizedType(typeParam: ParameterizedType): Boolean {
        return if (isAssignableFrom(typeParam, Record::class.java)) {
            val actualTypeArguments = typeParam.actualTypeArguments
            actualTypeArguments.any { it == GenericRecord::class.java }
        } else {
            false
        }
    }

    private fun isAssignableFrom(typeParam: ParameterizedType, clazz: Class<*>): Boolean {
        val type = typeParam.rawType as Class<*>
        return type.isAssignableFrom(clazz)
    }
}
