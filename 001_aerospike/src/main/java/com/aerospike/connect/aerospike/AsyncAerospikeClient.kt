/*
 * Wraps the callback-based async calls of an AerospikeClient as suspend functions. Each operation
 * gets an event loop from the provider's EventLoopSelector and checks that it belongs to the
 * configured EventLoops. It then starts the call with a listener that completes a
 * CompletableDeferred and suspends on await until the listener fires. close shuts down the client
 * and the event loops together.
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
import com.aerospike.client.cluster.Cluster
import com.aerospike.client.cluster.Node
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.RecordListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy

import java.io.Closeable

import javax.inject.Provider

import kotlinx.coroutines.CompletableDeferred

/**
 * Owns both the client and the event loops, since close releases both.
 */
class AsyncAerospikeClient(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private var loopSelectorProvider: Provider<EventLoopSelector>,
) : Closeable {

    suspend fun put(writePolicy: WritePolicy?, key: Key, vararg bins: Bin) {
        val eventLoop = loopSelectorProvider.get().getEventLoop()
        assertValidEventLoop(eventLoop)

        // The deferred's Key is never returned; awaiting it only waits for success or rethrows the
        // failure.
        val deferred = CompletableDeferred<Key>()
        client.put(
            eventLoop, object : WriteListener {
                override fun onSuccess(key: Key) {
                    deferred.complete(key)
                }

                override fun onFailure(exception: AerospikeException?) {
                    exception?.let {
                        deferred.completeExceptionally(exception)
                    }
                }
            }, writePolicy, key, *bins
        )
        // When onFailure ran, await rethrows that AerospikeException to the caller.
        deferred.await()
    }

    suspend fun putPayload(writePolicy: WritePolicy?, key: Key, payload: ByteArray) {
        val eventLoop = loopSelectorProvider.get().getEventLoop()
        assertValidEventLoop(eventLoop)

        val deferred = CompletableDeferred<Key>()
        // A null writePolicy falls back to the client's default write policy before the command is
        // built.
        val policy = writePolicy ?: client.writePolicyDefault
        val cluster: Cluster = client.getCluster()
        // The command is built directly instead of going through a client method, so it must be
        // scheduled on the event loop by hand below.
        val command =
            AsyncPayloadWrite(
                cluster, object : WriteListener {
                    override fun onSuccess(key: Key) {
                        deferred.complete(key)
                    }

                    override fun onFailure(exception: AerospikeException?) {
                        exception?.let {
                            deferred.completeExceptionally(exception)
                        }
                    }
                }, policy!!, key, payload, key.namespace
            )

        // Starts the payload write on the selected loop, against the client's cluster.
        eventLoop.execute(client.cluster, command)

        deferred.await()
    }

    /**
     * Runs before any command is sent, so a foreign loop fails fast with a plain Exception, not an
     * AerospikeException.
     */
    private fun assertValidEventLoop(eventLoop: EventLoop) {
        val eventLoopArray = eventLoops.array
        eventLoopArray.find { it == eventLoop } ?: run {
            throw Exception("event loop $eventLoop is not one of the configured event loops")
        }
    }

    suspend fun delete(policy: WritePolicy?, key: Key) {
        val eventLoop = loopSelectorProvider.get().getEventLoop()
        assertValidEventLoop(eventLoop)

        val deferred = CompletableDeferred<Key>()
        client.delete(
            eventLoop, object : DeleteListener {
                // The existed flag is ignored, so deleting a key completes the same way whether or
                // not the record was there.
                override fun onSuccess(key: Key, existed: Boolean) {
                    deferred.complete(key)
                }

                override fun onFailure(exception: AerospikeException?) {
                    exception?.let {
                        deferred.completeExceptionally(exception)
                    }
                }
            }, policy, key
        )
        deferred.await()
    }

    suspend fun operate(writePolicy: WritePolicy?, key: Key, operations: List<Operation>) {
        val eventLoop = loopSelectorProvider.get().getEventLoop()
        assertValidEventLoop(eventLoop)

        // The returned Record is captured but dropped, because the function returns Unit once the
        // operations finish.
        val deferred = CompletableDeferred<Pair<Key, Record?>>()
        // The operations list is copied into an array to fill the client's vararg parameter.
        client.operate(
            eventLoop, object : RecordListener {
                override fun onSuccess(key: Key, record: Record?) {
                    deferred.complete(key to record)
                }

                override fun onFailure(exception: AerospikeException?) {
                    exception?.let {
                        deferred.completeExceptionally(exception)
                    }
                }
            }, writePolicy, key, *(operations.toTypedArray())
        )
        deferred.await()
    }

    /**
     * Each read asks the cluster again, so successive reads can return different nodes.
     */
    val randomClusterNode: Node
        get() = client.cluster.randomNode

    override fun close() {
        // The client is closed before the event loops it runs commands on.
        client.close()
        eventLoops.close()
    }
}
