/*
 * Common shape of an inbound source config: a record mapping, an Aerospike operation and
 * transformer settings, plus a helper that inspects the configured transformer class.
 */
package com.aerospike.connect.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig

import java.lang.reflect.Type

interface InboundSourceConfig {
    val mapping: RecordMappingConfig?
    val aerospikeOperation: AerospikeOperationConfig
    val inboundMessageTransformerConfig: InboundMessageTransformerConfig
    /**
     * Pairs the first type that getTypes reports for the configured class against
     * InboundMessageTransformer with whether that class is exactly transformerClass. The !! throws
     * if no class is configured.
     */
    fun <T> extractTransformerInfo(transformerClass: Class<T>): Pair<Type, Boolean> {
        val clazz = inboundMessageTransformerConfig.inboundMessageTransformerClass
        val paramType = InboundMessageTransformerValidator.getTypes(
            clazz!!, InboundMessageTransformer::class.java
        )[0]
        return Pair(paramType, clazz == transformerClass)
    }
}
