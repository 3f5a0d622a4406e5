/*
 * Creates one destination supervisor per configured topic and per configured queue, then starts
 * and stops them all together. Each supervisor comes from its own child injector, bound with that
 * destination's source info, config and session count. A running flag guarded by the instance
 * monitor makes repeated start or stop calls harmless. The deferred returned by start is completed
 * by stop, so a caller can await shutdown of the whole inbound side.
 */
package com.aerospike.connect.jms.inbound

import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.config.SourceType
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.config.JmsInboundConfig
import com.aerospike.connect.jms.inbound.inject.JmsDestinationInboundGuiceModule
import com.google.inject.Injector
import jakarta.inject.Inject
import kotlinx.coroutines.CompletableDeferred

class JmsInboundSupervisor @Inject constructor(
    private val config: JmsInboundConfig,
    private val injector: Injector
) {

    /**
     * Filled only during init, topics first and then queues; start and stop walk it in that order.
     */
    private val destinationSupervisors = mutableListOf<JmsSourceInboundSupervisor>()

    private var running = false

    /**
     * Replaced on every start call. Stop reads it only when running is true, which only start
     * sets, so it is always initialized by then.
     */
    private lateinit var completedExecution: CompletableDeferred<Unit>

    companion object {
        const val JMS_DESTINATION_INBOUND_NUM_CONSUMERS =
            "com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_INBOUND_NUM_CONSUMERS"
        const val JMS_DESTINATION_INBOUND_TRANSACTION_SIZE =
            "com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_INBOUND_TRANSACTION_SIZE"
        const val JMS_DESTINATION_MESSAGE_RECEIVE_TIMEOUT =
            "com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_MESSAGE_RECEIVE_TIMEOUT"
        const val JMS_DESTINATION_IGNORE_AEROSPIKE_ERROR_CODES =
            "com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_IGNORE_AEROSPIKE_ERROR_CODES"
    }

    init {
        for ((name, destinationConfig) in config.topics) {
            // The source type keeps a topic and a queue with the same name apart, since the source
            // info carries both type and name.
            val destination = SourceInfo(SourceType.TOPIC, name)
            addDestinationSupervisor(
                createDestinationSupervisor(
                    injector,
                    destination,
                    destinationConfig,
                    config.sessionsForTopic(name)
                )
            )
        }
        for ((name, destinationConfig) in config.queues) {
            val destination = SourceInfo(SourceType.QUEUE, name)
            addDestinationSupervisor(
                createDestinationSupervisor(
                    injector,
                    destination,
                    destinationConfig,
                    config.sessionsForQueue(name)
                )
            )
        }
    }

    @Synchronized
    fun start(): CompletableDeferred<Unit> {
        // A fresh deferred is made even when already running, and it is completed at once so that
        // caller does not wait. Because this field is overwritten, stop completes only the most
        // recently created deferred.
        completedExecution = CompletableDeferred()
        if (running) {
            completedExecution.complete(Unit)
        } else {
            running = true
            destinationSupervisors.forEach(JmsSourceInboundSupervisor::start)
        }
        return completedExecution
    }

    @Synchronized
    fun stop() {
        if (!running) {
            return
        }
        // Cleared before the children are stopped, so a second stop call returns early.
        running = false
        destinationSupervisors.forEach(JmsSourceInboundSupervisor::stop)
        completedExecution.complete(Unit)
    }

    @Synchronized
    private fun addDestinationSupervisor(supervisor: JmsSourceInboundSupervisor) {
        destinationSupervisors.add(supervisor)
    }

    private fun createDestinationSupervisor(
        injector: Injector,
        sourceInfo: SourceInfo,
        config: JmsDestinationConfig,
        numConsumers: Int
    ): JmsSourceInboundSupervisor {
        // A child injector gives each destination its own bindings from the module while sharing
        // everything bound in the parent.
        val childInjector = injector.createChildInjector(
            JmsDestinationInboundGuiceModule(sourceInfo, config, numConsumers)
        )
        return childInjector.getInstance(JmsSourceInboundSupervisor::class.java)
    }
}
