/*
 * Keeps a fixed number of JMS inbound consumers running for one source. `start` launches
 * `numConsumers` coroutines. Each one borrows a session consumer from the pool, wraps it in a
 * `JmsInboundConsumer` and adds it to a shared list, retrying until it succeeds or the supervisor
 * stops. When the pool's event bus reports that a consumer of this source has closed, that
 * consumer is dropped from the list and a replacement launch begins. `stop` clears the running
 * flag first, so pending retries and replacement launches exit, then closes and clears every
 * consumer in the list.
 */
package com.aerospike.connect.jms.inbound

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.jms.connection.JmsConsumerPool
import com.aerospike.connect.jms.connection.events.JmsConsumerClosedEvent
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.converter.JmsStoreSourceInfoConverter
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.Injector
import com.google.inject.name.Named

import jakarta.inject.Inject

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import javax.jms.MessageConsumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.engio.mbassy.bus.MBassador
import net.engio.mbassy.listener.Handler

/**
 * Creates consumers and handles loss of consumers.
 */
class JmsSourceInboundSupervisor @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
    @Named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_INBOUND_TRANSACTION_SIZE")
    private val transactionSize: Int,
    private val sourcesInjector: Map<SourceInfo, @JvmSuppressWildcards Injector>,
    private val aerospikeService: AerospikeService,
    private val sourceInfo: SourceInfo,
    private val jmsDestinationConfig: JmsDestinationConfig,
    @Named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_MESSAGE_RECEIVE_TIMEOUT")
    private val messageReceiveTimeout: Long,
    @Named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_INBOUND_NUM_CONSUMERS")
    private val numConsumers: Int,
    private val jmsConsumerPool: JmsConsumerPool,
    private val errorRegistry: ErrorRegistry,
    private val objectMapper: ObjectMapper,
    @Named("com.aerospike.connect.jms.inject.JmsPoolModule.POOL_EVENT_BUS")
    private val eventBus: MBassador<Any>,
    private val aerospikeClientConfig: AerospikeClientConfig,
) {
    private val log = KotlinLogging.logger("supervisor-$sourceInfo")
    
    private val consumerLaunchContext = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * All launch coroutines run on one thread, and the `SupervisorJob` keeps one failed launch
     * from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(context = consumerLaunchContext + SupervisorJob())

    /**
     * A single metric instance is shared by every consumer this supervisor creates.
     */
    private val metric = JmsInboundMetric(
        sourceInfo = sourceInfo,
        metricRegistry = metricRegistry,
        errorRegistry = errorRegistry,
    )

    /**
     * Launches, close events and `stop` all touch this list, so every access synchronizes on the
     * list itself.
     */
    private val inboundConsumers = mutableListOf<JmsInboundConsumer>()
    private var running = AtomicBoolean(false)

    init {
        log.trace { "subscribing to event bus" }
        // Subscribing here means close events can arrive before `start`; `running` is false then,
        // so no replacement is launched.
        eventBus.subscribe(this)
    }
    
    fun start() {
        log.trace { "starting" }

        // `getAndSet` makes `start` idempotent: a second call sees true and returns without
        // launching more consumers.
        if (running.getAndSet(true)) {
            log.debug { "already started, nothing to do" }
            return
        }

        log.debug { "launching $numConsumers consumers" }
        repeat(numConsumers) {
            // Checked on each iteration, so a `stop` during the loop prevents further launches.
            if (running.get()) {
                log.debug { "launching consumer ${it + 1}" }
                coroutineScope.launch { launchOrBlock() }
            } else {
                log.debug { "closed, not launching consumer ${it + 1}" }
            }
        }
    }

    fun stop() {
        log.trace { "stopping" }

        // Mirrors `start`: only the call that flips true to false does the closing.
        if (! running.getAndSet(false)) {
            log.debug { "already stopped, nothing to do" }
            return
        }

        log.debug { "closing all inbound consumers" }
        // Launches still retrying are not in the list yet; they end on their own because `running`
        // is now false.
        synchronized(inboundConsumers) {
            inboundConsumers.forEach { it.close() }
            inboundConsumers.clear()
        }

        log.debug { "stopped" }
    }

    /**
     * Counts only consumers whose launch succeeded, not launches still retrying.
     */
    val currentConsumersCount: Int
        get() = synchronized(inboundConsumers) { inboundConsumers.size }

    private suspend fun launchOrBlock() {
        log.trace { "launching consumer" }

        // The delay stays at 100 ms for every attempt; it is never increased.
        var retryDelayMillis = 100L
        // Loops until one consumer is created and added. For example, two failures followed by a
        // success take about 200 ms of delay in total.
        while (running.get()) { // repeat until launch is successful
            try {
                val consumer = createConsumer()
                addConsumer(consumer)
                log.debug { "launched consumer" }
                return
            } catch (e: Exception) {
                log.debug(e) { "failed to launch consumer" }
                // The failure is recorded and the loop retries rather than rethrowing, so one
                // failed launch does not end the coroutine.
                errorRegistry.record(e)
            }

            delay(retryDelayMillis)
        }

        log.trace { "not running, no consumers launched" }
    }

    private fun addConsumer(consumer: JmsInboundConsumer) {
        log.trace { "adding consumer=$consumer" }

        synchronized(inboundConsumers) {
            inboundConsumers.add(consumer)
        }
    }

    private fun removeConsumer(messageConsumer: MessageConsumer) {
        log.trace { "removing consumer=$messageConsumer" }

        synchronized(inboundConsumers) {
            // Matches on the underlying `MessageConsumer`. No match, for example after `stop` has
            // already cleared the list, is only logged.
            val consumer = inboundConsumers.find { it.getMessageConsumer() == messageConsumer }
            if (consumer != null) {
                log.debug { "removed consumer=$consumer" }
                inboundConsumers.remove(consumer)
            } else {
                log.debug { "consumer=$messageConsumer not in inbound consumers=$inboundConsumers" }
            }
        }
    }

    private fun createConsumer(): JmsInboundConsumer {
        log.trace { "borrowing consumer" }
        // If borrowing throws, the exception reaches the catch in `launchOrBlock` and the launch
        // is retried.
        val jmsSessionConsumer = jmsConsumerPool.borrowObject()
        log.debug { "borrowed consumer=$jmsSessionConsumer" }

        // A missing injector for this source makes `!!` throw, which `launchOrBlock` also catches
        // and retries.
        val injector = sourcesInjector[sourceInfo]
        return JmsInboundConsumer(
            transactionSize = transactionSize,
            messageReceiveTimeout = messageReceiveTimeout,
            jmsConsumerPool = jmsConsumerPool,
            jmsSessionConsumer = jmsSessionConsumer,
            metric = metric,
            injector = injector!!,
            aerospikeService = aerospikeService,
            jmsDestinationConfig = jmsDestinationConfig,
            aerospikeClientConfig = aerospikeClientConfig,
            sourceInfo = sourceInfo,
            objectMapper = objectMapper,
        )
    }

    /**
     * MBassador calls this for closed events from every source sharing the bus, so it filters by
     * source first.
     */
    @Handler
    private fun handleConsumerClose(event: JmsConsumerClosedEvent) {
        log.debug { "consumer closed event=$event" }

        // The event carries a store, which is converted to a `SourceInfo` so it can be compared
        // with this supervisor's source.
        val eventSourceInfo = JmsStoreSourceInfoConverter.toSourceInfo(event.store)
        if (eventSourceInfo != sourceInfo) {
            log.trace { "event source=${event.store} different from this source=$sourceInfo " }
            return // skip, not for this source
        }

        removeConsumer(event.consumer)

        // Launching a replacement keeps the count at `numConsumers` while running.
        if (running.get()) {
            log.debug { "launching a new consumer" }
            coroutineScope.launch {
                launchOrBlock()
            }
        } else {
            log.debug { "not running, skip launching new consumer" }
        }
    }
}
