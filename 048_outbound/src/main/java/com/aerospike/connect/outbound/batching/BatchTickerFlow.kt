package com.aerospike.connect.outbound.batching

import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class BatchTickerFlow @Inject constructor(
    // every instance of this class emits a single event every 100 milliseconds
    // so parts of the code which rely on a periodic interval event flow can subscribe to this
    @Named("com.aerospike.connect.outbound.inject.OutboundGuiceModule.GLOBAL_SCOPE_COROUTINE_DISPATCHER")
    executorCoroutineDispatcher: ExecutorCoroutineDispatcher
) : AutoCloseable {
    private val coroutineScope = CoroutineScope(executorCoroutineDispatcher + SupervisorJob())

    /**
     * A tick is offered every 100 ms, the first after 100 ms. The channel holds no ticks, so ticks
     * the loop below is not ready for are not queued up.
     */
    private val ticker = ticker(100)
    /**
     * No replay and no buffer: emit waits until every current collector takes the tick, so one
     * slow collector delays ticks for all, and with no collectors a tick is dropped.
     */
    private val mutableSharedFlow = MutableSharedFlow<Unit>()
    private val tickerFlow = mutableSharedFlow.asSharedFlow()
    private var closed = false

    private val mutex = Mutex()
    private val subscribers = mutableListOf<AutoCloseable>()

    // this holds on to the subscribers so that they are closed when this ticker is closed
    suspend fun getTickerFlow(autoCloseable: AutoCloseable): SharedFlow<Unit> {
        return mutex.withLock {
            if (closed) {
                throw Exception("can't get tickerFlow as it is already closed")
            }
            // Added under the same lock close() takes, so a subscriber registered here is always
            // closed later.
            subscribers += autoCloseable
            tickerFlow
        }
    }

    override fun close() {
        runBlocking {
            mutex.withLock {
                if (!closed) {
                    closed = true
                    // Cancelling the channel ends the loop in init, so no further ticks are
                    // emitted.
                    ticker.cancel()
                    subscribers.forEach { it.close() }
                }
            }
        }
    }

    /**
     * Runs after the properties above are set, since Kotlin initialises in declaration order.
     * Above them, the loop would start before ticker and mutableSharedFlow exist.
     */
    init {
        coroutineScope.launch {
            for (tick in ticker) {
                mutableSharedFlow.emit(Unit)
            }
        }
    }
}
