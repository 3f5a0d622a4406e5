/*
 * Defines the one suspend operation that sends a single formatted record along a single route,
 * together with the request and XDR metadata it came from.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

/**
 * Interface for dispatching records to a destination.
 */
interface OutboundDispatcher {
    suspend fun dispatch(
        requestMetadata: RequestMetadata,
        xdrRecordMetadata: XdrRecordMetadata,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>
    )
}
