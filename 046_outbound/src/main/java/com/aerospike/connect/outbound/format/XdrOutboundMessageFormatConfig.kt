/*
 * Xdr format config whose validate rejects any setup with batching enabled.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonCreator

data class XdrOutboundMessageFormatConfig @JsonCreator constructor(
    override val stringifyMapKeys: Boolean = false,
) : OutboundMessageFormatConfig {

    override fun validate(isBatchingEnabled: Boolean) {
        // require throws IllegalArgumentException with this message.
        require(!isBatchingEnabled) {
            "Batching cannot be configured with xdr format."
        }
    }
}
