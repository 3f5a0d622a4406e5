/*
 * Turns one inbound message into an AerospikeRecordOperation by running a user or default
 * transformer. The branch is picked from the first type argument that the transformer gives
 * InboundMessageTransformer. Default transformers get the raw message directly. Row-type custom
 * transformers get it under metrics timing. Transformers typed over a parameterized type get an
 * InboundMessage holding bins, key, TTL and write policy taken from the mapping config. Subclasses
 * decide row-type detection and key compatibility, and build the intermediate record.
 */
package com.aerospike.connect.inbound.transformer

import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.InboundMetrics
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class AbstractInboundTransformerInvoker(
    val aerospikeRecordConverter: AerospikeRecordConverter,
    private val inboundMetrics: InboundMetrics
) {

    fun <T : Any> applyTransform(
        transformer: InboundMessageTransformer<*>,
        message: T,
        recordMappingConfig: RecordMappingConfig?,
        aerospikeOperation: AerospikeOperationConfig,
        globalSocketTimeout: Int,
        globalTotalTimeout: Int
    ): AerospikeRecordOperation {
        // Index 0 is the transformer's message type T, and every branch below is chosen by it.
        val typeParam = InboundMessageTransformerValidator.getTypes(
            transformer.javaClass,
            InboundMessageTransformer::class.java
        )[0]

        val transformedMessage: AerospikeRecordOperation
        // Tested first, so a default transformer is never timed, and a null result throws at the
        // !! operator.
        if (transformer is AbstractInboundDefaultMessageTransformer) {
            @Suppress("UNCHECKED_CAST")
            transformedMessage = (transformer as InboundMessageTransformer<T>).transform(message)!!
        } else if (isRowTypeCustomTransformer(typeParam)) {
            // Row-type custom transformers receive the raw message; the metrics wrapper times the
            // call.
            transformedMessage = timeCustomMessageTransformer {
                @Suppress("UNCHECKED_CAST")
                (transformer as InboundMessageTransformer<T>).transform(message)
            }
        } else if (typeParam is ParameterizedType) {
            // The message must match both type arguments, for example InboundMessage<K, MyRecord>
            // needs a message whose class is assignable to MyRecord.
            if (!isTypeCompatible(typeParam, message)) {
                InboundMessageTransformerValidator.throwUnsupportedTypeException(typeParam)
            }

            // A mapping config is needed only on this path; the other branches ignore it.
            if (recordMappingConfig == null) {
                throw Exception("invalid config, mapping config is null")
            }

            val config = recordMappingConfig
            val intermediateInboundRecord = getIntermediateInboundRecord(message)
            // Without configured bins the transformer sees an empty map, not null.
            val bins = if (config.bins != null) {
                aerospikeRecordConverter.extractBins(config, intermediateInboundRecord)
            } else {
                mapOf<String, Any?>()
            }
            val key = if (config.isAerospikeKeyConfigured()) {
                aerospikeRecordConverter.extractKey(config, intermediateInboundRecord)
            } else {
                null
            }
            // A non-null TTL overrides the expiration already set by toWritePolicy; a null TTL
            // leaves it unchanged.
            val ttl = aerospikeRecordConverter.extractTtl(config, intermediateInboundRecord)
            val writePolicy = aerospikeOperation.toWritePolicy(globalSocketTimeout, globalTotalTimeout)
            ttl?.let {
                writePolicy.expiration = ttl
            }
            val inboundMessage = InboundMessage(
                set = null,
                message = message,
                key = key,
                writePolicy = writePolicy,
                bins = bins,
                ignoreErrorCodes = aerospikeOperation.ignoreErrorCodes
            )
            // Unlike the row-type branch, the transformer is handed the wrapped InboundMessage
            // rather than the raw message.
            transformedMessage = timeCustomMessageTransformer {
                @Suppress("UNCHECKED_CAST")
                (transformer as InboundMessageTransformer<InboundMessage<*, *>>).transform(inboundMessage)
            }
        } else {
            // The val must be assigned on every path, so this call cannot return normally.
            InboundMessageTransformerValidator.throwUnsupportedTypeException(typeParam)
        }
        return transformedMessage
    }

    private fun timeCustomMessageTransformer(
        transform: () -> AerospikeRecordOperation
    ): AerospikeRecordOperation {

        // Returns whatever the metrics call returns.
        return inboundMetrics.timeCustomMessageTransformer(transform)
    }

    abstract fun isRowTypeCustomTransformer(type: Type): Boolean

    /**
     * Both key and message checks run before their results are combined.
     */
    private fun <T : Any> isTypeCompatible(typeParam: ParameterizedType, message: T): Boolean {
        // Passes when InboundMessage can be assigned to the declared raw type.
        if (!(typeParam.rawType as Class<*>).isAssignableFrom(InboundMessage::class.java)) {
            // Type mismatch!
            return false
        }

        val argumentTypes = typeParam.actualTypeArguments
        if (argumentTypes.size != 2) {
            // Invalid number of arguments.
            return false
        }

        val keyCompatible = isKeyCompatible(typeParam, message)
        val messageCompatible = isMessageCompatible(argumentTypes, message)
        return keyCompatible && messageCompatible
    }

    abstract fun <T> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean

    open fun <T : Any> isMessageCompatible(
        actualTypes: Array<Type>,
        message: T
    ): Boolean {
        // Index 1 is the message type argument; index 0 is left to isKeyCompatible.
        return (actualTypes[1] as Class<*>).isAssignableFrom(message.javaClass)
    }

    /**
     * The record converter reads its bins, key and TTL from the result.
     */
    abstract fun <T> getIntermediateInboundRecord(message: T): IntermediateInboundRecord
}
