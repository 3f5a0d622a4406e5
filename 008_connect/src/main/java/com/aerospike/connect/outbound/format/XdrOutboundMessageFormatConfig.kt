/*
 * Format config with nothing to validate; the no-argument Jackson creator leaves stringifyMapKeys
 * false.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonCreator

class XdrOutboundMessageFormatConfig(
    override val stringifyMapKeys: Boolean) : OutboundMessageFormatConfig {
    @JsonCreator
    constructor() : this(false)

    override fun validate() {
        // nothing to validate, really
    }
}
