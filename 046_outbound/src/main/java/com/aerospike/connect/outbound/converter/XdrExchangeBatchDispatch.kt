/*
 * Extends the dispatch of routed outbound records with the InternalCNR they came from. That field
 * is folded into equality, hashing and the text form.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

class XdrExchangeBatchDispatch(
    routeToOutboundRecord: List<Pair<OutboundRoute<*>, OutboundRecord<OutboundMetadata>>>,
    requestMetadata: RequestMetadata?,
    isMissingConfigSkip: Boolean = false,
    val internalCNR: XdrExchangeConverter.InternalCNR
) : XdrExchangeDispatch(
    routeToOutboundRecord,
    requestMetadata,
    isMissingConfigSkip
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This is an exact class match, not an instanceof check, so a plain XdrExchangeDispatch
        // never equals a batch dispatch, even when the parent fields are equal.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as XdrExchangeBatchDispatch

        return internalCNR == other.internalCNR
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Multiplying by 31 before adding combines the parent hash with internalCNR, which keeps
        // hashing consistent with equals.
        result = 31 * result + internalCNR.hashCode()
        return result
    }

    override fun toString(): String {
        return "XdrExchangeBatchDispatch(internalCNR=$internalCNR) ${super.toString()}"
    }
}
