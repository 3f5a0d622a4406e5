/*
 * Wraps the Aerospike client's callback-based async put and delete in suspend functions. Each call
 * hands the client a listener that completes a CompletableDeferred and then suspends on it until
 * the listener fires. Overloads without an event loop take one from eventLoops.next(). Overloads
 * without a policy fall back to the writePolicy given at construction. close shuts the client
 * first and then the event loops.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy

import java.io.Closeable

import kotlinx.coroutines.CompletableDeferred

class AsyncAerospikeClient(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private val writePolicy: WritePolicy?,
) : Closeable {

    // Only event loops owned by this client may be used for commands.
    private fun assertValidEventLoop(eventLoop: EventLoop) {
        // Uses equality against every configured loop; no match throws before any command is sent.
        eventLoops.array.find { el -> el == eventLoop }
            ?: throw Exception("event loop $eventLoop is not one of the configured event loops")
    }

    suspend fun put(eventLoop: EventLoop, writePolicy: WritePolicy?, key: Key, vararg bins: Bin) {
        assertValidEventLoop(eventLoop)
        // Bridges the listener callback, which runs on the event loop, to the suspended caller.
        val deferred = CompletableDeferred<Key>()
        client.put(eventLoop, object : WriteListener {
            override fun onSuccess(key: Key) {
                deferred.complete(key)
            }

            override fun onFailure(exception: AerospikeException?) {
                if (exception != null) {
                    deferred.completeExceptionally(exception)
                }
            }
        }, writePolicy, key, *bins)
        // Resumes with the key on success, or rethrows the AerospikeException passed to
        // completeExceptionally.
        deferred.await()
    }

    /**
     * Uses the constructor's writePolicy, which may be null.
     */
    suspend fun put(eventLoop: EventLoop, key: Key, vararg bins: Bin) = put(eventLoop, writePolicy, key, *bins)

    suspend fun put(policy: WritePolicy?, key: Key, vararg bins: Bin) {
        // No validity check is needed here, since the loop comes from eventLoops itself.
        val eventLoop = eventLoops.next()
        put(eventLoop, policy, key, *bins)
    }

    suspend fun put(key: Key, vararg bins: Bin) = put(writePolicy, key, *bins)

    suspend fun delete(eventLoop: EventLoop, policy: WritePolicy?, key: Key) {
        assertValidEventLoop(eventLoop)
        val deferred = CompletableDeferred<Key>()
        client.delete(eventLoop, object : DeleteListener {
            // The existed flag is ignored, so deleting an absent key still completes normally.
            override fun onSuccess(key: Key, existed: Boolean) {
                deferred.complete(key)
            }

            override fun onFailure(exception: AerospikeException?) {
                if (exception != null) {
                    deferred.completeExceptionally(exception)
                }
            }
        }, policy, key)
        deferred.await()
    }

    suspend fun delete(eventLoop: EventLoop, key: Key) = delete(eventLoop, writePolicy, key)

    suspend fun delete(policy: WritePolicy?, key: Key) {
        val eventLoop = eventLoops.next()
        delete(eventLoop, policy, key)
    }

    suspend fun delete(key: Key) = delete(writePolicy, key)

    /**
     * The client is closed before its event loops.
     */
    override fun close() {
        client.close()
        eventLoops.close()
    }
}
