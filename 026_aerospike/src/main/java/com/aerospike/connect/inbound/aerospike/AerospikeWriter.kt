/*
 * Turns the Aerospike client's asynchronous, listener-based put and delete into Kotlin suspend
 * functions. Each call takes an event loop from the shared EventLoops, passes an anonymous
 * listener, and suspends until that listener resumes the coroutine with a key or an exception. The
 * overloads without a policy use the policy given at construction.
 */
package com.aerospike.connect.inbound.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.async.EventLoops
import com.aerospike.client.listener.DeleteListener
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy

import java.io.Closeable

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Writes data to an Aerospike cluster.
 */
class AerospikeWriter(
    private val client: AerospikeClient,
    private val eventLoops: EventLoops,
    private var writePolicy: WritePolicy?,
) : Closeable {
    /**
     * Suspends the caller until the asynchronous put reports back. The key handed to onSuccess is
     * dropped, so the function returns Unit.
     */
    suspend fun put(
        writePolicy: WritePolicy?,
        key: Key,
        vararg bins: Bin,
    ) {
        suspendCoroutine<Key?> { cont ->
            val eventLoop = eventLoops.next()
            client.put(
                eventLoop,
                object : WriteListener {
                    override fun onSuccess(key: Key?) {
                        cont.resume(key)
                    }

                    override fun onFailure(exception: AerospikeException?) {
                        exception?.let {
                            cont.resumeWithException(exception)
                        }
                    }
                },
                writePolicy,
                key,
                *bins,
            )
        }
    }

    /**
     * Uses the writer-level policy, which may be null, and passes it to the client unchanged.
     */
    suspend fun put(
        key: Key,
        vararg bins: Bin,
    ) = put(writePolicy, key, *bins)

    suspend fun delete(
        writePolicy: WritePolicy?,
        key: Key,
    ) {
        suspendCoroutine<Key?> { cont ->
            val eventLoop = eventLoops.next()
            client.delete(
                eventLoop,
                object : DeleteListener {
                    override fun onSuccess(
                        key: Key?,
                        existed: Boolean,
                    ) {
                        // Resumes whether or not the record existed, because the existed flag is
                        // ignored.
                        cont.resume(key)
                    }

                    override fun onFailure(exception: AerospikeException?) {
                        exception?.let {
                            cont.resumeWithException(exception)
                        }
                    }
                },
                writePolicy,
                key,
            )
        }
    }

    suspend fun delete(key: Key) = delete(writePolicy, key)

    /**
     * Closes the client passed in, so any other code sharing that client loses it too.
     */
    override fun close() {
        client.close()
    }
}
