/*
 * A format config whose no-argument Jackson constructor sets stringifyMapKeys to false; validate
 * checks nothing.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonCreator

class AerospikeOutboundMessageFormatConfig(
    override val stringifyMapKeys: Boolean
) : OutboundMessageFormatConfig {

    @JsonCreator
    constructor() : this(false)

    override fun validate() {}
}
