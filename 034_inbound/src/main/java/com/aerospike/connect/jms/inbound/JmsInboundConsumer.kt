/*
 * Pulls JMS messages in batches on one dedicated thread, turns each into an Aerospike record
 * operation on a second single-thread handler, and commits or rolls back the transacted JMS
 * session once per batch. The init block starts work on the consuming thread, and
 * consumeMessagesTillClose calls executeTransaction repeatedly until the shared closed flag is
 * set. executeTransaction collects up to transactionSize pending handler results, and
 * processHandlerResults then awaits them in arrival order to choose between commit and rollback. A
 * receive, commit or rollback failure calls close(), which invalidates the pooled session consumer
 * and shuts down both thread pools.
 */
package com.aerospike.connect.jms.inbound

import ch.qos.logback.classic.Level
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.jms.connection.JmsConsumerPool
import com.aerospike.connect.jms.connection.JmsSessionConsumer
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.parser.MessageParsingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.Injector
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.jms.JMSException
import javax.jms.Message
import javax.jms.MessageConsumer
import javax.jms.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mu.KotlinLogging

class JmsInboundConsumer (
    private val transactionSize: Int,
    private val messageReceiveTimeout: Long,
    private val jmsConsumerPool: JmsConsumerPool,
    private val jmsSessionConsumer: JmsSessionConsumer,
    private val metric: JmsInboundMetric,
    private val injector: Injector,
    private val aerospikeService: AerospikeService,
    private val jmsDestinationConfig: JmsDestinationConfig,
    sourceInfo: SourceInfo,
    objectMapper: ObjectMapper
) : Closeable {
    private val log = KotlinLogging.logger("consumer-$sourceInfo")
    /**
     * Used only for parsing and conversion failures, where the failing message itself is logged at
     * ERROR level.
     */
    private val messageLogger = MessageLogger(objectMapper, Level.ERROR)
    private val jmsConsumer: MessageConsumer = jmsSessionConsumer.consumer
    private val jmsSession: Session = jmsSessionConsumer.session
    /**
     * Read by the receive loop, the commit and rollback paths and any caller of close(); getAndSet
     * in close() lets only the first caller do the teardown.
     */
    private var closed = AtomicBoolean(false)
    /**
     * With one thread each, receiving stays serialized, and handlers run one at a time while the
     * next messages are being received.
     */
    private val consumeMessagesContext =
        Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed handler from cancelling the scope or its siblings; each
     * failure reaches the caller only through that handler's await.
     */
    private val consumeMessagesScope = CoroutineScope(consumeMessagesContext + SupervisorJob())
    private val messagesHandlerContext =
        Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    private val messagesHandlerScope = CoroutineScope(messagesHandlerContext + SupervisorJob())

    init {
        // Starts on the consume thread as soon as the object is constructed, so every field above
        // must already be initialized.
        consumeMessagesScope.launch(block = JmsInboundConsumerClosure(this))
    }

    fun getMessageConsumer(): MessageConsumer {
        return jmsConsumer
    }

    override fun close() {
        log.trace { "closing consumer" }
        // A second call returns here and does nothing.
        if (closed.getAndSet(true)) {
            log.debug { "already closed, nothing to do" }
            return
        }
        try {
            log.info { "invalidating JMS consumer=$jmsSessionConsumer" }
            // The session consumer is invalidated rather than returned to the pool, and a failure
            // here is recorded but never stops the rest of the teardown.
            jmsConsumerPool.invalidateObject(jmsSessionConsumer)
        } catch (e: Exception) {
            log.debug(e) { "failed to invalidate JMS consumer" }
            metric.recordError(e)
        }
        consumeMessagesScope.cancel()
        messagesHandlerScope.cancel()
        consumeMessagesContext.close()
        messagesHandlerContext.close()
    }

    suspend fun consumeMessagesTillClose() {
        log.info { "start consuming messages" }
        // The flag is checked only between batches, and executeTransaction checks it again before
        // each receive.
        while (!closed.get()) {
            log.trace { "consuming messages" }
            executeTransaction()
        }
        log.info { "stopped consuming messages" }
    }

    /**
     * Ends the batch early on a receive timeout (null) or on close. Example: with transactionSize
     * 3, two messages followed by a timeout give two handlers, which are awaited before one
     * commit. A JMSException closes the consumer and returns, so handlers already started are not
     * awaited and nothing is committed.
     */
    internal suspend fun executeTransaction() {
        val handlerResults = mutableListOf<Pair<Message, Deferred<Unit>>>()
        for (i in 0 until transactionSize) {
            if (closed.get()) {
                log.trace { "closed, stop execute transaction" }
                break
            }
            try {
                val message = jmsConsumer.receive(messageReceiveTimeout)
                if (message != null) {
                    log.trace { "received message=$message" }
                    handlerResults.add(Pair(message, handleMessageAsync(message)))
                } else {
                    log.trace { "timed out waiting for message" }
                    break
                }
            } catch (e: JMSException) {
                metric.recordError(e)
                close()
                return
            }
        }
        processHandlerResults(handlerResults)
    }

    /**
     * A SkipMessageException completes the Deferred normally, so processHandlerResults counts a
     * skipped message as a success.
     */
    private fun handleMessageAsync(message: Message): Deferred<Unit> = messagesHandlerScope.async {
        try {
            log.trace { "parsing message=$message" }
            val operation = toAerospikeOperation(message)
            aerospikeService.execute(operation)
        } catch (e: SkipMessageException) {
            InboundMessageTransformerValidator.skipRecordOperationLogger.debug { "Skipping the jms-inbound message $message as AerospikeSkipRecordOperation was found." }
        }
    }

    /**
     * The transformer and invoker are looked up from the injector for every message. A composite
     * operation is rejected unless the config allows it, and that exception reaches
     * processHandlerResults through await.
     */
    private fun toAerospikeOperation(message: Message): AerospikeRecordOperation {
        val transformer = injector.getInstance(InboundMessageTransformer::class.java)
        val inboundTransformerInvoker = injector.getInstance(AbstractInboundTransformerInvoker::class.java)
        val operation = inboundTransformerInvoker.applyTransform(
            transformer!!, message,
            jmsDestinationConfig.mapping,
            jmsDestinationConfig.aerospikeOperation
        )
        if (operation is AerospikeCompositeRecordOperation) {
            val config = injector.getInstance(
                InboundMessageTransformerConfig::class.java
            )
            if (!config.isUnsafeCompositeRecordOperation) {
                throw InvalidAerospikeRecordOperationException(
                    "AerospikeCompositeRecordOperation was found " +
                        "but InboundMessageTransformerConfig." +
                        "unsafeCompositeRecordOperation is false"
                )
            }
        }
        return operation
    }

    /**
     * Example: four messages where one fails parsing lead to a commit and three reported
     * successes. Any other exception rolls back the whole batch, skips the remaining results and
     * reports no successes.
     */
    private suspend fun processHandlerResults(handlerResults: List<Pair<Message, Deferred<Unit>>>) {
        if (handlerResults.isEmpty()) {
            return
        }
        var numSuccess = 0L
        for (handlerResult in handlerResults) {
            val message = handlerResult.first
            try {
                handlerResult.second.await()
                numSuccess++
            } catch (e: MessageParsingException) {
                messageLogger.log(message, e)
                metric.messageParsingError()
                metric.recordError(e)
            } catch (e: ConvertToAerospikeException) {
                messageLogger.log(message, e)
                metric.recordError(e)
                metric.messageConversionError()
            } catch (e: Exception) {
                log.debug(e) { "failed to handle message=$message" }
                metric.recordError(e)
                metric.messageHandlingError()
                rollbackTransaction()
                return
            }
        }
        // The commit also covers messages that failed parsing or conversion, so they are
        // acknowledged rather than redelivered.
        commitTransaction()
        metric.successfullyProcessedMessages(numSuccess)
    }

    private fun commitTransaction() {
        log.trace { "commit transaction" }
        // Once the consumer is closed, its session has been invalidated, so no commit is
        // attempted.
        if (closed.get()) {
            log.trace { "already closed, not committing transaction" }
            return
        }
        try {
            jmsSession.commit()
            log.trace { "committed transaction" }
        } catch (e: Exception) {
            log.debug(e) { "failed to commit transaction" }
            metric.recordError(e)
            close()
        }
    }

    /**
     * Undoes every message received in this batch so the broker can deliver them again, including
     * messages whose handlers succeeded and already wrote to Aerospike.
     */
    private fun rollbackTransaction() {
        log.trace { "rolling back transaction" }
        if (closed.get()) {
            log.trace { "already closed, not rolling back" }
            return
        }
        try {
            jmsSession.rollback()
            log.trace { "rolled back transaction" }
        } catch (e: Exception) {
            log.debug(e) { "failed to roll back transaction" }
            metric.recordError(e)
            // A failed rollback leaves the session in an unknown state, so the consumer is closed
            // instead of being reused.
            close()
        }
    }
}
