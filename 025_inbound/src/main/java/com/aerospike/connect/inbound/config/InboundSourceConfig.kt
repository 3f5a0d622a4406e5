/*
 * Lets source configs inspect the message transformer class set in their transformer config.
 */
package com.aerospike.connect.inbound.config

import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig

import java.lang.reflect.Type

interface InboundSourceConfig {
    val inboundMessageTransformerConfig: InboundMessageTransformerConfig

    /**
     * Returns the first type that getTypes reports for the configured class against
     * InboundMessageTransformer, paired with whether that class equals transformerClass.
     */
    fun <T> extractTransformerInfo(transformerClass: Class<T>): Pair<Type, Boolean> {
        val clazz = inboundMessageTransformerConfig.inboundMessageTransformerClass
        val types = InboundMessageTransformerValidator.getTypes(
            classToValidate = clazz!!,
            interfaceClass = InboundMessageTransformer::class.java
        )
        return Pair(types[0], clazz == transformerClass)
    }
}
