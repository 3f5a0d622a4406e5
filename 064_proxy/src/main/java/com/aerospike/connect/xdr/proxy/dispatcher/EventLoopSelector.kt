/*
 * Hands out Aerospike event loops to calling threads by splitting the loops into one bundle per
 * configured thread when the object is built. On a thread's first call, getEventLoop claims the
 * first unowned bundle for that thread under a lock. Later calls find the bundle by thread id and
 * rotate through its loops. Ownership is never released, so at most numThreads distinct threads
 * are served and any further thread gets an exception.
 */
package com.aerospike.connect.xdr.proxy.dispatcher

import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.aerospike.connect.logging.KotlinLogging

class EventLoopSelector(
    private val eventLoops: EventLoops,
    private val numThreads: Int
) {
    private val mutex = Mutex()
    private val threadAndEventLoops: List<ThreadEventLoops>

    /**
     * Example: 5 loops over 2 threads gives thread 0 loops [0,2,4] and thread 1 loops [1,3]; 2
     * loops over 3 threads gives [0], [1], [0], so bundles 0 and 2 share loop 0.
     */
    init {
        // Spread event loops over threads; with more threads than loops, threads share loops.
        threadAndEventLoops = if (numThreads <= eventLoops.size)
            (0 until numThreads).map { threadIndex ->
                val indices = (0 until eventLoops.size).filter { it % numThreads == threadIndex }
                log.debug { "assigning thread:$threadIndex, eventLoops:$indices" }
                ThreadEventLoops(indices.map { eventLoops[it] })
            }
        else
            (0 until numThreads).map { threadIndex ->
                val index = threadIndex % eventLoops.size
                log.debug { "assigning thread:$threadIndex, eventLoops:[$index]" }
                ThreadEventLoops(listOf(eventLoops[index]))
            }
    }

    suspend fun getEventLoop(): EventLoop {
        val id = Thread.currentThread().id
        // Fast path without the selector lock, for a thread that already owns a bundle.
        threadAndEventLoops.firstOrNull { it.ownerThreadId() == id }
            ?. let {
                return it.eventLoop()
            }
        mutex.withLock {
            // Checked again under the lock, since another coroutine on this same thread may have
            // claimed a bundle while this one waited.
            threadAndEventLoops.firstOrNull { it.ownerThreadId() == id }
                ?. let {
                    return it.eventLoop()
                }
            // Bundles are tried in list order, so the first unowned one goes to this thread.
            for (thread in threadAndEventLoops) {
                if (thread.take(id)) {
                    return thread.eventLoop()
                }
            }
        }
        // Reached only when every bundle is owned by other threads.
        throw Exception("event loop not found")
    }

    private class ThreadEventLoops(
        private val eventLoops: List<EventLoop>,
    ) {
        private val mutex = Mutex()
        private var index = 0
        /**
         * -1 marks a bundle that no thread owns yet.
         */
        private var threadId: Long = -1L

        private fun taken() = threadId != -1L

        fun ownerThreadId() = threadId

        fun eventLoop(): EventLoop {
            // The index is advanced before it is read, so with 3 loops the calls return positions
            // 1, 2, 0, 1, and so on.
            index = (index + 1) % eventLoops.size
            return eventLoops[index]
        }

        // Claims these event loops for the given thread if no thread owns them yet.
        suspend fun take(id: Long): Boolean =
            mutex.withLock {
                if (taken()) {
                    return false
                }
                log.debug { "assigning event loops to thread:$id" }
                threadId = id
                return true
            }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
