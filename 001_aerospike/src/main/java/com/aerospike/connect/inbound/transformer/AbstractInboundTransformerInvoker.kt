package com.aerospike.connect.inbound.transformer

import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Handles application of transformer and identifying the correct type parameters
 */
abstract class AbstractInboundTransformerInvoker(val aerospikeRecordConverter: AerospikeRecordConverter) {

    /**
     * Transforms a message into an [AerospikeRecordOperation] using the configured [InboundMessageTransformer].
     *
     * @param <T> The type of message to be transformed, as provided by the adapter.
     * @param transformer The transformer used for this operation.
     * @param message The instance of the specific message type.
     * @param recordMappingConfig The mapping config used to extract the key, bins and TTL.
     * @param aerospikeOperation The config to perform the transformed operation. May contain overrides.
     * @return An appropriate instance of [AerospikeRecordOperation].
     * @throws Exception If the transformer's type is unsupported or the mapping config is missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> applyTransform(
        transformer: InboundMessageTransformer<*>,
        message: T,
        recordMappingConfig: RecordMappingConfig?,
        aerospikeOperation: AerospikeOperationConfig
    ): AerospikeRecordOperation {
        // Resolves the transformer's concrete type arguments against InboundMessageTransformer;
        // index 0 is the message type it accepts.
        val typeArgs = InboundMessageTransformerValidator.getTypes(
            transformer.javaClass,
            InboundMessageTransformer::class.java
        )

        // default transformer doesn't use helper so pass record directly to it
        return if (transformer is AbstractInboundDefaultMessageTransformer ||
            isRowTypeCustomTransformer(typeArgs[0])
        ) {
            (transformer as InboundMessageTransformer<Any>).transform(message)!!
        } else {
            // Helper path: the transformer expects an InboundMessage wrapper built here from the
            // mapping config, not the raw message.
            val inboundMessageType = typeArgs[0]
            // should be a ParameterizedType because it has more than one type argument
            if ((inboundMessageType !is ParameterizedType) ||
                !isTypeCompatible(inboundMessageType, message)
            ) {
                // Reached when the declared type is not a two-argument InboundMessage type, or its
                // key or message argument does not match this message.
                InboundMessageTransformerValidator.throwUnsupportedTypeException(inboundMessageType)
            }
            // Only this path needs a mapping config; default and row-type transformers get the
            // message as is.
            if (recordMappingConfig == null) {
                throw Exception("invalid config, mapping config is null")
            }

            val intermediateInboundRecord = getIntermediateInboundRecord(message)
            // No bins mapping gives an empty map rather than null; likewise no key mapping gives a
            // null key.
            val bins = if (recordMappingConfig.bins != null) {
                aerospikeRecordConverter.extractBins(recordMappingConfig, intermediateInboundRecord)
            } else {
                emptyMap()
            }
            val key = if (recordMappingConfig.isAerospikeKeyConfigured()) {
                aerospikeRecordConverter.extractKey(recordMappingConfig, intermediateInboundRecord)
            } else {
                null
            }
            val ttl = aerospikeRecordConverter.extractTtl(recordMappingConfig, intermediateInboundRecord)

            // A TTL extracted from the record overrides the operation's configured expiration;
            // when none is extracted, the policy's own expiration stays.
            val writePolicy = aerospikeOperation.toWritePolicy()
            if (ttl != null) {
                writePolicy.expiration = ttl
            }

            // The set is always null here.
            val inboundMessageRecord = InboundMessage(
                set = null,
                message = message,
                aerospikeKey = key,
                writePolicy = writePolicy,
                bins = bins,
                ignoredErrorCodes = aerospikeOperation.ignoreErrorCodes
            )

            (transformer as InboundMessageTransformer<Any>).transform(inboundMessageRecord)!!
        }
    }

    abstract fun <T : Any> getIntermediateInboundRecord(
        message: T
    ): IntermediateInboundRecord

    abstract fun isRowTypeCustomTransformer(inboundMessageTypeParameter: Type): Boolean

    abstract fun <T : Any> isKeyCompatible(
        inboundMessageType: ParameterizedType,
        message: T
    ): Boolean

    /**
     * The second type argument is the message type; the message matches when its runtime class is
     * that class or a subclass.
     */
    open fun <T : Any> isMessageCompatible(actualTypes: Array<Type>, message: T): Boolean {
        return (actualTypes[1] as Class<*>).isAssignableFrom(message.javaClass)
    }

    private fun <T : Any> isTypeCompatible(inboundMessageType: ParameterizedType, message: T): Boolean {
        // The declared raw type must accept an InboundMessage, so InboundMessage itself or a
        // supertype of it.
        return if (!(inboundMessageType.rawType as Class<*>).isAssignableFrom(InboundMessage::class.java)) {
            false
        } else {
            val actualTypeArguments = inboundMessageType.actualTypeArguments
            if (actualTypeArguments.size != 2) {
                return false
            }
            // Key and message checks are both evaluated before being combined.
            val isKeyCompatible = isKeyCompatible(inboundMessageType, message)
            val isMessageCompatible = isMessageCompatible(actualTypeArguments, message)
            return isKeyCompatible && isMessageCompatible
        }
    }
}
