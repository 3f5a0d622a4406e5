/*
 * Hands each calling thread its own subset of the event loops and rotates through that subset on
 * each call. Assignments live in a list that is replaced as a whole, never edited. A thread
 * already in the list is served without locking; an unknown thread takes the mutex, rechecks, and
 * then rebuilds the assignments for all known threads plus itself. A rebuild creates new entries,
 * so every thread's rotation position restarts.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging

class EventLoopSelector(private val eventLoops: EventLoops) {
    private val mutex = Mutex()
    private var threadAndEventLoops = listOf<ThreadEventLoops>()

    suspend fun getEventLoop(): EventLoop? {
        val threadId = Thread.currentThread().id
        // Fast path: a thread that is already assigned skips the mutex.
        val threadEventLoop = threadAndEventLoops.find { it.threadId == threadId }
        if (threadEventLoop != null) {
            return threadEventLoop.getEventLoop()
        }
        mutex.withLock {
            // Recheck under the lock, since another caller may have added this thread while this
            // one waited.
            val eventLoop = getEventLoop(threadId)
            if (eventLoop != null) {
                return eventLoop
            }
            val threadIds = getThreadIds().toMutableList()
            threadIds.add(threadId)
            threadAndEventLoops = assignEventLoops(threadIds)
            // The `!!` holds because this thread id was just added, and a non-empty id list yields
            // one entry per id.
            return getEventLoop(threadId)!!
        }
    }

    private fun getThreadIds(): List<Long> {
        return threadAndEventLoops.map { it.threadId }
    }

    private fun getEventLoop(threadId: Long): EventLoop? {
        return threadAndEventLoops.find { it.threadId == threadId }?.getEventLoop()
    }

    // With no more threads than event loops, each thread gets every loop whose
    // index matches its own modulo the thread count; otherwise loops are shared.
    private fun assignEventLoops(threadIds: List<Long>): List<ThreadEventLoops> {
        val threadCount = threadIds.size
        if (threadCount == 0) {
            return emptyList()
        } else if (threadCount <= eventLoops.size) {
            return threadIds.mapIndexed { index: Int, threadId: Long ->
                val indices = (0..<eventLoops.size).filter { i: Int -> i % threadCount == index }
                log.debug { "assigning thread:$threadId, eventLoops:$indices" }
                ThreadEventLoops(threadId, indices.map { i: Int -> eventLoops[i] })
            }
        } else {
            return threadIds.mapIndexed { index: Int, threadId: Long ->
                val i = index % eventLoops.size
                log.debug { "assigning thread:$threadId, eventLoops:[$i]" }
                ThreadEventLoops(threadId, listOf(eventLoops[i]))
            }
        }
    }

    private class ThreadEventLoops(val threadId: Long, private val eventLoops: List<EventLoop>) {
        private var index = 0

        fun getEventLoop(): EventLoop {
            // The index advances before the read, so the first call returns position 1, or
            // position 0 when there is only one loop.
            index = (index + 1) % eventLoops.size
            return eventLoops[index]
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
