/*
 * Pairs each outbound route with the record to send on it, together with request metadata and a
 * flag for a skip caused by missing configuration. dispatchRoutes keeps only pairs worth sending,
 * and shouldSkipDispatch reports when none remain. Equality, hashing and toString use all three
 * constructor values.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.format.SkipOutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.aerospike.connect.outbound.server.RequestMetadata

open class XdrExchangeDispatch(
    private val routeToOutboundRecord: List<Pair<OutboundRoute<*>, OutboundRecord<OutboundMetadata>>>,
    val requestMetadata: RequestMetadata?,
    private val isMissingConfigSkip: Boolean = false,
) {
    /**
     * A pair is dropped if its route type is SKIP or its record is a SkipOutboundRecord; the list
     * is computed once, at construction.
     */
    val dispatchRoutes = routeToOutboundRecord.filter {
        it.first.routeType != OutboundRouteType.SKIP && it.second !is SkipOutboundRecord
    }
    fun shouldSkipDispatch(): Boolean = dispatchRoutes.isEmpty()
    fun isMissingConfigSkip(): Boolean = isMissingConfigSkip

    override fun equals(other: Any?): Boolean = other is XdrExchangeDispatch &&
        routeToOutboundRecord == other.routeToOutboundRecord && requestMetadata == other.requestMetadata &&
        isMissingConfigSkip == other.isMissingConfigSkip

    /**
     * A null requestMetadata hashes as 0 through Kotlin's nullable hashCode, so such dispatches
     * still hash consistently.
     */
    override fun hashCode(): Int = (routeToOutboundRecord.hashCode() * 31 + requestMetadata.hashCode()) * 31 +
        isMissingConfigSkip.hashCode()

    override fun toString(): String =
        "XdrExchangeDispatch(routeToOutboundRecord=$routeToOutboundRecord, requestMetadata=$requestMetadata, " +
            "isMissingConfigSkip=$isMissingConfigSkip)"
}
