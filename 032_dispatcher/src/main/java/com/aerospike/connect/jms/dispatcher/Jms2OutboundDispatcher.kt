/*
 * Sends JMS messages with the asynchronous send that takes a completion callback, and suspends the
 * calling coroutine until the deferred given to that callback completes. The config and session
 * pool go straight to the base dispatcher.
 */
package com.aerospike.connect.jms.dispatcher

import com.aerospike.connect.jms.config.JmsOutboundConfig
import com.aerospike.connect.jms.connection.JmsSessionPool
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundMetrics
import com.codahale.metrics.Timer

import jakarta.inject.Inject

import javax.jms.Message
import javax.jms.MessageProducer

import kotlinx.coroutines.CompletableDeferred

class Jms2OutboundDispatcher
    @Inject constructor(
        jmsOutboundConfig: JmsOutboundConfig,
        jmsSessionPool: JmsSessionPool,
        private val outboundMetrics: OutboundMetrics
    ): JmsOutboundDispatcher(jmsOutboundConfig, jmsSessionPool) {

    // Suspends instead of blocking a thread, and returns only after the deferred completes.
    override suspend fun send(producer: MessageProducer, message: Message) {
        val completableFuture = CompletableDeferred<Unit>()
        producer.send(message, Jms2OutboundDispatcherSendClosure2(completableFuture))

        // The await time is only measured when debug logging is enabled.
        val oaTimer: Timer.Context? = if (log.isDebugEnabled) {
            // The context is taken after producer.send has returned, so the recorded span covers
            // the await and not the send call itself.
            outboundMetrics.dispatchAwaitTimer
        } else {
            null
        }
        completableFuture.await()
        oaTimer?.stop()
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
