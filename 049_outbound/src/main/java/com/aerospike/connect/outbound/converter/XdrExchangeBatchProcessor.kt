/*
 * Hands one XDR record to several dispatch targets, each through the Batcher from its own
 * injector, and waits until all of them finish.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.batching.Batcher
import com.google.inject.Injector
import jakarta.inject.Singleton
import kotlinx.coroutines.awaitAll

@Singleton
class XdrExchangeBatchProcessor {
    suspend fun processInBatch(
        xdrRecordMetadata: XdrRecordMetadata,
        xdrExchangeDispatchToInjectorPair: List<Pair<XdrExchangeDispatch, Injector>>,
    ) {
        // Each batcher returns a list of deferred results. Flattening them lets awaitAll wait on
        // every one at once, and it fails if any one fails.
        xdrExchangeDispatchToInjectorPair.map {
            val batcher = it.second.getInstance(Batcher::class.java)
            batcher.processAsync(it.first, xdrRecordMetadata)
        }.flatten().awaitAll()
    }
}
