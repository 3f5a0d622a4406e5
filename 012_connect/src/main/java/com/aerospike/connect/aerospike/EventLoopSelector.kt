/*
 * Gives each calling thread its own rotating subset of the Aerospike event loops. Lookups first
 * scan the current assignment list without locking. On a miss, the mutex is taken and the list is
 * checked again. The thread is then appended and assignments are rebuilt for every known thread,
 * which also resets each thread's rotation index.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging

class EventLoopSelector(private val eventLoops: EventLoops) {
    private val mutex = Mutex()

    private class ThreadEventLoops(val threadId: Long, private val eventLoops: List<EventLoop>) {
        private var index = 0

        fun getEventLoop(): EventLoop {
            // The index is advanced before it is read, so with three loops the calls return loops
            // 1, 2, 0, 1 and so on.
            index = (index + 1) % eventLoops.size
            return eventLoops[index]
        }
    }

    /**
     * The whole list is replaced, never mutated, so the unlocked read sees either the old list or
     * the new one.
     */
    private var threadAndEventLoops: List<ThreadEventLoops> = listOf()

    suspend fun getEventLoop(): EventLoop {
        val threadId = Thread.currentThread().id
        threadAndEventLoops.find { it.threadId == threadId }?.let { return it.getEventLoop() }
        return mutex.withLock {
            // Another coroutine may have registered this thread between the unlocked lookup and
            // taking the lock.
            getEventLoop(threadId)?.let {
                return it
            }
            val threadIds = getThreadIds().toMutableList()
            threadIds.add(threadId)
            threadAndEventLoops = assignEventLoops(threadIds)
            // The non-null assertion holds because threadId was just included in the rebuild.
            return getEventLoop(threadId)!!
        }
    }

    private fun getThreadIds(): List<Long> {
        return threadAndEventLoops.map { it.threadId }
    }

    private fun getEventLoop(threadId: Long): EventLoop? {
        return threadAndEventLoops.find { it.threadId == threadId }?.getEventLoop()
    }

    /**
     * Spreads the event loops over the threads: with enough loops each
     * thread gets every loop whose index matches its own modulo the thread
     * count, otherwise threads share loops round-robin.
     */
    private fun assignEventLoops(threadIds: List<Long>): List<ThreadEventLoops> {
        val nt = threadIds.size
        val e = eventLoops.size
        return when {
            nt == 0 -> {
                listOf()
            }
            nt <= e -> {
                // With 2 threads and 5 loops, thread 0 gets loops 0, 2, 4 and thread 1 gets loops
                // 1 and 3.
                threadIds.mapIndexed { index, threadId ->
                    val evIndexs = (0 until e).filter { it % nt == index }
                    log.debug { "assigning thread:$threadId, eventLoops:$evIndexs" }
                    ThreadEventLoops(threadId, evIndexs.map { eventLoops[it] })
                }
            }
            else -> {
                // With 5 threads and 2 loops, the threads get loops 0, 1, 0, 1, 0.
                threadIds.mapIndexed { index, threadId ->
                    val evIndex = index % e
                    log.debug { "assigning thread:$threadId, eventLoops:[$evIndex]" }
                    ThreadEventLoops(threadId, listOf(eventLoops[evIndex]))
                }
            }
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
