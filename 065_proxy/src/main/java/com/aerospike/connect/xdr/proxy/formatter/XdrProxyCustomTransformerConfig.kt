/*
 * Configures an outbound custom format that always uses XdrProxyCustomFormatter with an XDR
 * payload format and no batch formatter. It passes the transformer's settings through as formatter
 * params. Validation rejects batching and uses reflection to check that the configured transformer
 * class declares the generic type the formatter casts to.
 */
package com.aerospike.connect.xdr.proxy.formatter

import com.aerospike.client.Key
import com.aerospike.connect.Reflection
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.InboundTransformerConfig
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import java.lang.reflect.ParameterizedType

/**
 * Null-valued transformer settings are dropped before becoming params, e.g. {a=1, b=null} gives
 * {a=1}, and a missing map gives an empty one.
 */
class XdrProxyCustomTransformerConfig(override val inboundMessageTransformerConfig: InboundMessageTransformerConfig) :
    CustomOutboundMessageFormatConfig(
        formatterClass = XdrProxyCustomFormatter::class.java,
        batchFormatterClass = null,
        params = inboundMessageTransformerConfig.transformerConfig.orEmpty().filterValues { it != null }.mapValues { it.value!! },
        payloadFormat = XdrOutboundMessageFormatConfig()
    ),
    InboundTransformerConfig {
    override fun validate(isBatchingEnabled: Boolean) {
        if (isBatchingEnabled) {
            throw IllegalArgumentException("Batching cannot be configured with xdr format.")
        }
        val errorMessage = "${inboundMessageTransformerConfig.inboundMessageTransformerClass.name} should implement " +
            "InboundMessageTransformer<InboundMessage<Key, ChangeNotificationRecord>> "
        // A null result means the class never implements InboundMessageTransformer. This case
        // throws a plain Exception rather than IllegalArgumentException.
        val parentType = Reflection.findParentType(
            inboundMessageTransformerConfig.inboundMessageTransformerClass,
            InboundMessageTransformer::class.java
        ) ?: throw Exception(errorMessage)
        // The transformer interface must appear with its single type argument spelled out. A raw
        // implementation is not a ParameterizedType and is rejected.
        if (parentType !is ParameterizedType ||
            InboundMessageTransformer::class.java != parentType.rawType ||
            parentType.actualTypeArguments.size != 1
        ) {
            throw IllegalArgumentException(errorMessage)
        }
        // The argument must itself be generic, such as InboundMessage<Key,
        // ChangeNotificationRecord>, with exactly two arguments.
        val inboundMessageType = parentType.actualTypeArguments[0] as? ParameterizedType
            ?: throw IllegalArgumentException(errorMessage)
        val inboundMessageTypeArgs = inboundMessageType.actualTypeArguments
        if (inboundMessageTypeArgs.size != 2) {
            throw IllegalArgumentException(errorMessage)
        }
        // The comparison is by exact class equality, so a wildcard or type variable in either
        // position fails.
        if (Key::class.java != inboundMessageTypeArgs[0]) {
            throw IllegalArgumentException(errorMessage)
        }
        // Only these two record classes are accepted as the message type. Any other subclass of
        // ChangeNotificationRecord is rejected.
        if (ChangeNotificationRecord::class.java != inboundMessageTypeArgs[1] &&
            PayloadChangeNotificationRecord::class.java != inboundMessageTypeArgs[1]
        ) {
            throw IllegalArgumentException(errorMessage)
        }
    }

    // Equality combines the parent config's equality with the transformer config, and hashCode
    // below mixes the same two parts.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as XdrProxyCustomTransformerConfig

        if (inboundMessageTransformerConfig != other.inboundMessageTransformerConfig) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + inboundMessageTransformerConfig.hashCode()
        return result
    }
}
