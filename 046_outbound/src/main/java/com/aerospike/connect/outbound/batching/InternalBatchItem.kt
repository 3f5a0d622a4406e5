/*
 * Wraps one formatted outbound record for batching, keeping its internal change-notification
 * record, route and a deferred job together.
 */
package com.aerospike.connect.outbound.batching

import com.aerospike.connect.outbound.converter.XdrExchangeConverter
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import kotlinx.coroutines.CompletableDeferred

/**
 * Only the changeNotificationRecord inside internalCNR, not the wrapper itself, is passed up to
 * BatchItem with the record and route.
 */
data class InternalBatchItem<T : OutboundMetadata>(
    val internalCNR: XdrExchangeConverter.InternalCNR,
    val outboundRecord: OutboundRecord<T>,
    val asyncJob: CompletableDeferred<Unit>,
    val outboundRouteInput: OutboundRoute<*>,
) : BatchItem<T>(
    internalCNR.changeNotificationRecord,
    outboundRecord,
    outboundRouteInput
)
