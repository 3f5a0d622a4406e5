/*
 * Hands out Aerospike event loops per calling thread, giving each thread its own subset of loops
 * that it cycles through in turn. The first call from a thread that has not been seen takes a
 * coroutine mutex, appends that thread id and rebuilds the whole assignment, so threads already
 * registered may be given different loops. Later calls from a registered thread read the current
 * list without locking.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import com.aerospike.connect.logging.KotlinLogging
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventLoopSelector(private val eventLoops: EventLoops) {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    private val mutex = Mutex()

    /**
     * Replaced as a whole under the mutex, never changed in place.
     */
    private var threadAndEventLoops: List<ThreadEventLoops> = emptyList()

    suspend fun getEventLoop(): EventLoop {
        val threadId = Thread.currentThread().id

        // fast path for case when thread is already registered
        threadAndEventLoops
            .find { it.threadId == threadId }
            ?.let { return it.getEventLoop() }

        // slow path: register new thread in a mutex
        return mutex.withLock {
            // Checks again after locking, because another coroutine may have registered this
            // thread while this one waited.
            getEventLoop(threadId) ?: run {
                val threadAndEventlLoopIndex = getThreadIds().plus(threadId)
                threadAndEventLoops = assignEventLoops(threadAndEventlLoopIndex)
                getEventLoop(threadId)!!
            }
        }
    }

    private fun getThreadIds() = threadAndEventLoops.map { it.threadId }

    private fun getEventLoop(threadId: Long): EventLoop? =
        threadAndEventLoops
            .find { it.threadId == threadId }
            ?.getEventLoop()

    private fun assignEventLoops(threadIds: List<Long>): List<ThreadEventLoops> =
        when (val numThreads = threadIds.size) {
            0 -> emptyList()
            in 1..eventLoops.size -> {
                threadIds.mapIndexed { i, thread ->
                    val threadEventLoopsIndices = (0 until eventLoops.size).filter { it % numThreads == i }
                    log.debug { "assigning thread:$thread, eventLoops:$threadEventLoopsIndices" }
                    ThreadEventLoops(thread, threadEventLoopsIndices.map { eventLoops[it] })
                }
            }

            else -> {
                threadIds.mapIndexed { i, thread ->
                    val threadEventLoopIndex = i % eventLoops.size
                    log.debug { "assigning thread:$thread, eventLoops:[$threadEventLoopIndex]" }
                    ThreadEventLoops(thread, listOf(eventLoops[threadEventLoopIndex]))
                }
            }
        }

    private class ThreadEventLoops(val threadId: Long, private val eventLoops: List<EventLoop>) {
        private var index = 0
        fun getEventLoop(): EventLoop {
            // Advances before reading, so the first call returns element 1 when there are two or
            // more loops; a rebuild creates fresh objects, so the rotation starts over.
            index = (index + 1) % eventLoops.size
            return eventLoops[index]
        }
    }
}
