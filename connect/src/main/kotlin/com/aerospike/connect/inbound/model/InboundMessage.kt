package com.aerospike.connect.inbound.model

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy

/**
 * A message handed to a custom [com.aerospike.connect.inbound.InboundMessageTransformer] of
 * `InboundMessage<K, M>`, with what the topic's mapping extracted from it.
 *
 * @property set the message's own key, of type [K]; null where the source gives none.
 * @property message the message, of type [M].
 * @property key the Aerospike key the mapping extracted (null when the mapping configures none).
 * @property writePolicy the write policy of the configured Aerospike operation, with the mapped TTL.
 * @property bins the bins the mapping extracted.
 * @property ignoreErrorCodes the Aerospike result codes the configured operation ignores.
 */
data class InboundMessage<K, M>(
    val set: K?,
    val message: M,
    val key: Key?,
    val writePolicy: WritePolicy,
    val bins: Map<String, Any?>,
    val ignoreErrorCodes: Set<Int>,
)
