/*
 * Declares the contract for delivering one parsed outbound record to its route.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.outbound.parser.OutboundRecord

interface OutboundDispatcher<R> {
    /**
     * The HTTP bridge sets status OK only if this returns without throwing.
     */
    suspend fun dispatch(recordOut: OutboundRecord, route: R)
}
