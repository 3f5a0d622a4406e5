/*
 * Supplies the Pulsar-specific checks that AbstractInboundTransformerInvoker uses to decide
 * whether a custom transformer's declared generic types fit a Pulsar message. It also wraps
 * messages as PulsarRecord for conversion. The checks read reflected type arguments by position:
 * argument 0 is tested against the key and argument 1 against the message. A parameterized type
 * counts as supported only when its raw type accepts Record and one of its arguments is exactly
 * GenericRecord.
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
        inboundMetrics: InboundMetrics
) : AbstractInboundTransformerInvoker(aerospikeRecordConverter, inboundMetrics) {

    /**
     * With a present key, the first type argument must accept String, so String or Any pass and
     * Long fails. A record with no key is always compatible.
     */
    override fun <T> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean {
        val record = message as Record<*>
        val actualTypes = typeParam.actualTypeArguments
        if (record.key != null && record.key.isPresent) {
            val type = actualTypes[0]
            return (type as Class<*>).isAssignableFrom(String::class.java)
        }
        return true
    }

    override fun isRowTypeCustomTransformer(type: Type): Boolean {
        return type is ParameterizedType && isSupportedParameterizedType(type as ParameterizedType)
    }

    /**
     * A plain class must accept the record's runtime class. A parameterized type must pass the
     * Record/GenericRecord check. Wildcards and type variables are rejected.
     */
    override fun <T : Any> isMessageCompatible(actualTypes: Array<Type>, message: T): Boolean {
        val record = message as Record<*>
        val type = actualTypes[1]
        return when {
            type is Class<*> -> type.isAssignableFrom(record.javaClass)
            type is ParameterizedType -> isSupportedParameterizedType(type)
            else -> false
        }
    }

    /**
     * For example, Record<GenericRecord> passes, while Record<String> fails because no argument
     * equals GenericRecord.
     */
    private fun isSupportedParameterizedType(typeParam: ParameterizedType): Boolean {
        if (isAssignableFrom(typeParam, Record::class.java)) {
            return with (typeParam.actualTypeArguments) {
                any { baseType -> baseType == GenericRecord::class.java }
            }
        }
        return false
    }

    override fun <T> getIntermediateInboundRecord(message: T): IntermediateInboundRecord {
        // An unchecked cast, so a record with a different value type fails only later, when
        // PulsarRecord casts the value.
        return PulsarRecord(message as Record<GenericRecord>)
    }

    private fun isAssignableFrom(typeParam: ParameterizedType, clazz: Class<*>): Boolean {
        // True when the raw type is Record or a supertype of it.
        return (typeParam.rawType as Class<*>).isAssignableFrom(clazz)
    }
}
