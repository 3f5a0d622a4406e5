/*
 * Turns a callback-based Aerospike client into suspending put, delete and operate calls. Each call
 * asks the provider for a selector, takes an event loop from it and checks that the loop is one of
 * the configured event loops. It then hands the request and a listener to the client and suspends
 * on a CompletableDeferred until the listener completes it. close shuts down both the client and
 * the event loops.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.Record
import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import com.aerospike.client.listener.RecordListener
import com.aerospike.client.policy.WritePolicy

import java.io.Closeable

import javax.inject.Provider

import kotlinx.coroutines.CompletableDeferred

class AsyncAerospikeClient(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private var loopSelectorProvider: Provider<EventLoopSelector>,
) : Closeable {
    suspend fun put(writePolicy: WritePolicy?, key: Key, bins: Array<Bin>) {
        // The selector is fetched on every call rather than held, so each request uses whatever
        // selector the provider returns at that moment.
        val selector = loopSelectorProvider.get()
        val eventLoop: EventLoop = selector.getEventLoop()
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Unit>()
        client.put(eventLoop, AsyncAerospikeClientPutClosure2(deferred), writePolicy, key, *bins)
        deferred.await()
    }

    private fun assertValidEventLoop(eventLoop: EventLoop) {
        // Compares the loop by equality with every configured loop; a loop from elsewhere fails
        // the call before any request is sent.
        val loop: EventLoop = eventLoops.array.filter { it == eventLoop }.firstOrNull()
            ?: throw Exception("event loop $eventLoop is not one of the configured event loops")
    }

    suspend fun delete(policy: WritePolicy?, key: Key) {
        val selector = loopSelectorProvider.get()
        val eventLoop: EventLoop = selector.getEventLoop()
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Unit>()
        client.delete(eventLoop, AsyncAerospikeClientDeleteClosure2(deferred), policy, key)
        deferred.await()
    }

    suspend fun operate(
        writePolicy: WritePolicy?,
        key: Key,
        operations: List<Operation>,
    ) {
        val selector = loopSelectorProvider.get()
        val eventLoop: EventLoop = selector.getEventLoop()
        assertValidEventLoop(eventLoop)
        val deferred: CompletableDeferred<Pair<Key, Record>> = CompletableDeferred<Pair<Key, Record>>()
        val listener: RecordListener = object : RecordListener {
            override fun onSuccess(key: Key, record: Record) {
                // Resumes the suspended caller; the key and record are kept in the deferred, but
                // operate itself returns Unit.
                deferred.complete(key to record)
            }

            override fun onFailure(exception: AerospikeException?) {
                exception?.let { deferred.completeExceptionally(it) }
            }
        }
        client.operate(
            eventLoop, listener, writePolicy, key,
            *operations.toTypedArray()
        )
        // Rethrows the AerospikeException from onFailure when the deferred was completed
        // exceptionally.
        deferred.await()
    }

    /**
     * Closes the Async Client and the Event Loops.
     */
    override fun close() {
        client.close()
        eventLoops.close()
    }
}
