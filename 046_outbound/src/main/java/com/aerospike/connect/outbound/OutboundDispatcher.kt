/*
 * Contract for sending one formatted outbound record over its route, given the metadata of the XDR
 * records it came from.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute

interface OutboundDispatcher {

    suspend fun dispatch(
        xdrRecordMetadataList: List<XdrRecordMetadata>,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>
    )
}
