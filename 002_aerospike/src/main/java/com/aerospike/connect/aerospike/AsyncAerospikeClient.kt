/*
 * Turns the Aerospike callback-based async API into Kotlin suspend functions for writes, raw
 * payload writes, deletes and multi-operation calls. Each of these calls asks the selector
 * provider for a selector and takes an event loop from it. It then checks that the loop belongs to
 * the configured EventLoops and issues the command with a listener that completes a
 * CompletableDeferred. The call suspends on await until the listener fires, and a failure reported
 * as AerospikeException is rethrown from await. close shuts down both the client and the event
 * loops held by this object.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.Record
import com.aerospike.client.async.AsyncPayloadWrite
import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import com.aerospike.client.cluster.Node
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.RecordListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy

import java.io.Closeable

import javax.inject.Provider

import kotlinx.coroutines.CompletableDeferred

class AsyncAerospikeClient(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private var loopSelectorProvider: Provider<EventLoopSelector>
) : Closeable {

    /**
     * The key passed to onSuccess completes the deferred, but it is not returned to the caller.
     */
    suspend fun put(writePolicy: WritePolicy?, key: Key, bins: Array<Bin>) {
        // The provider is queried on every call, so the selector in use can differ between calls
        // depending on how the provider is scoped.
        val loopSelector = loopSelectorProvider.get()
        val eventLoop = loopSelector.getEventLoop() as EventLoop
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Key>()
        val callback = object : WriteListener {
            override fun onSuccess(key: Key) {
                deferred.complete(key)
            }

            override fun onFailure(exception: AerospikeException?) {
                if (exception != null) {
                    deferred.completeExceptionally(exception)
                }
            }

        }
        client.put(eventLoop, callback, writePolicy, key, *bins)
        deferred.await()
    }

    suspend fun putPayload(writePolicy: WritePolicy?, key: Key, payload: ByteArray) {
        val loopSelector = loopSelectorProvider.get()
        val eventLoop = loopSelector.getEventLoop() as EventLoop
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Key>()
        val callback = object : WriteListener {
            override fun onSuccess(key: Key) {
                deferred.complete(key)
            }

            override fun onFailure(exception: AerospikeException?) {
                if (exception != null) {
                    deferred.completeExceptionally(exception)
                }
            }
        }
        // AsyncPayloadWrite is built directly rather than through a client method, so a null
        // policy is replaced here with the client's default write policy.
        val wp = writePolicy ?: client.writePolicyDefault
        val command = AsyncPayloadWrite(client.cluster, callback, wp, key, payload)
        // The command is queued on the selected loop, and its outcome comes back only through the
        // callback.
        eventLoop.execute(client.cluster, command)
        deferred.await()
    }

    /**
     * Membership is checked by equality against each loop in eventLoops.array. A loop outside that
     * set fails with a plain Exception before any command is sent.
     */
    private fun assertValidEventLoop(eventLoop: EventLoop) {
        val loopExists = eventLoops.array.firstOrNull { loop ->
            loop == eventLoop
        } != null
        if (!loopExists) {
            throw Exception("event loop $eventLoop is not one of the configured event loops")
        }
    }

    suspend fun delete(policy: WritePolicy?, key: Key) {
        val loopSelector = loopSelectorProvider.get()
        val eventLoop = loopSelector.getEventLoop() as EventLoop
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Key>()
        val deleteListener = object : DeleteListener {
            override fun onFailure(exception: AerospikeException?) {
                if (exception != null) {
                    deferred.completeExceptionally(exception)
                }
            }

            // existed is ignored, so deleting an absent key completes just like deleting an
            // existing one.
            override fun onSuccess(key: Key, existed: Boolean) {
                deferred.complete(key)
            }
        }
        client.delete(eventLoop, deleteListener, policy, key)
        deferred.await()
    }

    suspend fun operate(
        writePolicy: WritePolicy?,
        key: Key,
        operations: List<Operation>
    ) {
        val loopSelector = loopSelectorProvider.get()
        val eventLoop = loopSelector.getEventLoop() as EventLoop
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Pair<Key, Record>>()
        val recordListener = object : RecordListener {
            override fun onSuccess(key: Key, record: Record) {
                deferred.complete(key to record)
            }

            override fun onFailure(exception: AerospikeException?) {
                if (exception != null) {
                    deferred.completeExceptionally(exception)
                }
            }
        }
        client.operate(eventLoop, recordListener, writePolicy, key, *operations.toTypedArray())
        // The record from onSuccess is awaited but dropped, so callers learn only whether the
        // operation succeeded or failed.
        deferred.await()
    }

    fun getRandomClusterNode(): Node {
        return client.cluster.randomNode
    }

    /**
     * The client is closed first, then the event loops it issued commands on.
     */
    override fun close() {
        client.close()
        eventLoops.close()
    }
}
