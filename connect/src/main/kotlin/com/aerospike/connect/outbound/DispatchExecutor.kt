package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.converter.XdrExchangeDispatch
import jakarta.inject.Inject
import jakarta.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Sends each formatted record of the dispatches to its route through the connector's dispatcher, all at
 * once, and returns when all are sent.
 */
@Singleton
class DispatchExecutor @Inject constructor(private val outboundDispatcher: OutboundDispatcher) {
    suspend fun processAsync(requests: List<XdrRecordMetadata>, dispatches: List<XdrExchangeDispatch>) {
        coroutineScope {
            dispatches.flatMap { it.dispatchRoutes }.map { (route, record) ->
                async { outboundDispatcher.dispatch(requests, record, route) }
            }.awaitAll()
        }
    }
}
