/*
 * Sends a JMS message with the asynchronous JMS 2.0 send overload and suspends the calling
 * coroutine until the provider reports success or failure. A CompletableDeferred links the
 * provider's callback thread to the coroutine, and a dispatch-await timer is used only while debug
 * logging is on.
 */
package com.aerospike.connect.jms.dispatcher

import com.aerospike.connect.jms.config.JmsOutboundConfig
import com.aerospike.connect.jms.connection.JmsSessionPool
import com.aerospike.connect.outbound.OutboundMetrics

import jakarta.inject.Inject

import javax.jms.CompletionListener
import javax.jms.Message
import javax.jms.MessageProducer

import kotlinx.coroutines.CompletableDeferred

import mu.KotlinLogging

/**
 * Dispatcher which sends records to a JmsPool using JMS2.0
 */
class Jms2OutboundDispatcher @Inject constructor(
    jmsOutboundConfig: JmsOutboundConfig,
    jmsSessionPool: JmsSessionPool,
    private val outboundMetrics: OutboundMetrics
) : JmsOutboundDispatcher(jmsOutboundConfig, jmsSessionPool) {

    override suspend fun send(producer: MessageProducer, message: Message) {
        // Completed by the asynchronous send's completion listener.
        val dispatchAckDeferred = CompletableDeferred<Unit>()

        producer.send(message, object : CompletionListener {
            override fun onCompletion(message: Message?) {
                dispatchAckDeferred.complete(Unit)
            }

            // The provider's exception is wrapped in a new Exception, so the await below rethrows
            // it to the caller of send.
            override fun onException(message: Message?, exception: Exception) {
                dispatchAckDeferred.completeExceptionally(
                    Exception(exception)
                )
            }
        })
        // The timer is fetched only after the send has been issued and is stopped after the await,
        // so it spans just the wait for the acknowledgement.
        val oaTimer = if (log.isDebugEnabled)
            outboundMetrics.dispatchAwaitTimer
        else null
        dispatchAckDeferred.await()
        oaTimer?.stop()
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
