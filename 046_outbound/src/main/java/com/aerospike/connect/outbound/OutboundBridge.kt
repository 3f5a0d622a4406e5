/*
 * Accepts XDR exchanges and answers health checks at once. Every other request gets timed, has its
 * payload size recorded and takes a global rate-limit permit. It is then launched as a coroutine
 * on a supervisor scope backed by the injected dispatcher, and `process` returns without waiting.
 * If anything fails before launch, the permit is released, the timer is stopped, an error ack
 * derived from the exception type is sent and completion metrics are recorded. The internal
 * handlers each pair one ack code with a matching metrics update. `close` shuts the dispatcher,
 * then the batch ticker.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.batching.BatchTickerFlow
import com.aerospike.connect.outbound.converter.XdrExchangeBatchProcessor
import com.aerospike.connect.outbound.converter.XdrExchangeConverter
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.ordering.RecordOrderingController
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.outbound.ratelimiter.ResourceAccessContext
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.server.RequestType
import com.codahale.metrics.Timer
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Singleton
@Suppress("TooGenericExceptionCaught")
class OutboundBridge @Inject constructor(
    @SuppressWarnings("UnusedPrivateProperty")
    internal val xdrExchangeConverter: XdrExchangeConverter,
    internal val xdrExchangeBatchProcessor: XdrExchangeBatchProcessor,
    private val outboundMetrics: OutboundMetrics,
    internal val errorRegistry: ErrorRegistry,
    @Named("com.aerospike.connect.outbound.inject.OutboundGuiceModule.globalRateLimiter")
    private val rateLimiter: RateLimiter<Unit>,
    private val recordParserFactory: RecordParserFactory,
    internal val recordOrdering: RecordOrderingController,
    internal val dispatchExecutor: DispatchExecutor,
    @Named("com.aerospike.connect.outbound.inject.OutboundGuiceModule.GLOBAL_SCOPE_COROUTINE_DISPATCHER")
    private val executor: ExecutorCoroutineDispatcher,
    private val batchTickerFlow: BatchTickerFlow,
) : ConnectDelegate, AutoCloseable {

    /**
     * Records each non-health request's declared content length.
     */
    private val xdrPayloadSize = outboundMetrics.xdrRecordPayloadSizeHistogram
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the scope or other
     * in-flight requests.
     */
    private val dispatchScope = CoroutineScope(executor + SupervisorJob())

    override fun process(xdrExchange: XdrExchange) {
        // Health checks skip rate limiting, metrics and parsing; `use` closes the exchange once
        // the ack is sent.
        if (xdrExchange.requestMetadata.requestType == RequestType.HEALTH_CHECK) {
            xdrExchange.use {
                xdrExchange.sendAck(XdrAck.SUCCESS)
            }
            return
        }

        // From here the request is timed; this context goes to the async closure on the normal
        // path, or is stopped in the catch block.
        val context = outboundMetrics.responseTimer
        // Stays null if acquiring the permit throws, so the catch block releases only a permit
        // that was actually taken.
        var accessContext: ResourceAccessContext? = null

        try {
            xdrPayloadSize.update(xdrExchange.requestMetadata.requestContentLength)

            @Suppress("UNCHECKED_CAST")
            accessContext = rateLimiter.accessResourceAsync() as ResourceAccessContext

            processAsync(xdrExchange, context, accessContext)
        } catch (t: Throwable) {
            // Failure before the coroutine launched: release, stop, ack, then metrics.
            // `runBlocking` is needed because `handleCompletion` suspends while `process` does
            // not; null metadata makes it reparse the request body.
            xdrExchange.use {
                accessContext?.markComplete()
                context.stop()
                handleException(t, xdrExchange)
                runBlocking { handleCompletion(null, xdrExchange) }
            }
        }
    }

    private fun processAsync(
        xdrExchange: XdrExchange,
        context: Timer.Context,
        accessContext: ResourceAccessContext
    ) {
        // Catches what escapes the launched coroutine: it closes the exchange, stops the timer and
        // records the error wrapped with the exchange's description.
        val dispatchExceptionHandler = object : AbstractCoroutineContextElement(
            CoroutineExceptionHandler
        ), CoroutineExceptionHandler {
            override fun handleException(
                coroutineContext: CoroutineContext,
                exception: Throwable
            ) {
                xdrExchange.use {
                    context.stop()
                    errorRegistry.record(
                        Exception(
                            "Unexpected error occurred while processing the request: " +
                                    "$xdrExchange",
                            exception
                        )
                    )
                }
            }
        }

        // Returns immediately; the closure receives this bridge so it can call the internal
        // handlers below.
        dispatchScope.launch(
            dispatchExceptionHandler,
            block = OutboundBridgeProcessAsyncClosure(xdrExchange, this, accessContext, context)
        )
    }

    override fun close() {
        // The dispatcher is closed before the ticker, so `dispatchScope` can run no more work
        // afterwards.
        executor.close()
        batchTickerFlow.close()
    }

    internal fun handleSuccess(xdrExchange: XdrExchange) {
        xdrExchange.sendAck(XdrAck.SUCCESS)
        outboundMetrics.handleSuccess()
    }

    internal fun handleSkip(
        xdrExchange: XdrExchange,
        xdrRecordMetadata: XdrRecordMetadata
    ) {
        xdrExchange.sendAck(XdrAck.SUCCESS)
        outboundMetrics.handleSkip(xdrRecordMetadata)
    }

    internal fun handleMissingConfigSkip(
        xdrExchange: XdrExchange,
        xdrRecordMetadata: XdrRecordMetadata
    ) {
        // Unlike `handleSkip`, a record with no matching config is acked PERMANENT_ERROR and
        // counted together with the request metadata.
        xdrExchange.sendAck(XdrAck.PERMANENT_ERROR)
        outboundMetrics.handleMissingConfigSkip(xdrRecordMetadata, xdrExchange.requestMetadata)
    }

    internal fun handleOrderingError(xdrExchange: XdrExchange, key: Key, isOlderRecord: Boolean) {
        // An older record is acked SUCCESS as if shipped, while a newer conflicting one gets
        // TEMPORARY_ERROR and an ordering-error count.
        if (isOlderRecord) {
            log.trace { "sending SUCCESS ack for lower lut record for ${key.toAerospikeKey()}" }
            handleSuccess(xdrExchange)
        } else {
            xdrExchange.sendAck(XdrAck.TEMPORARY_ERROR)
            outboundMetrics.handleOrderingError()
        }
    }

    /**
     * Uses the given metadata if present. Otherwise it rewinds the body with `reset` and parses
     * the metadata again, so the body must support reset after being read. A parse failure skips
     * the metrics, and metric errors are swallowed, so this never throws.
     */
    internal suspend fun handleCompletion(metadata: XdrRecordMetadata?, xdrExchange: XdrExchange) {
        val parsedRecordMetadata = try {
            if (metadata != null) {
                metadata
            } else {
                val inputStream = xdrExchange.getInputStream()
                inputStream.reset()
                val recordParser = recordParserFactory.create(inputStream)

                recordParser.parseXdrRecordMetadata()
            }
        } catch (_: Exception) {
            return
        }

        try {
            outboundMetrics.handleCompletion(parsedRecordMetadata)
        } catch (_: Exception) {
        }
    }

    internal fun handleException(t: Throwable, xdrExchange: XdrExchange) {
        outboundMetrics.handleException(t)
        xdrExchange.sendAck(getErrorAck(t))
    }

    /**
     * Maps exceptions to acks. A SkipRecordException with `considerSuccessful` true gives SUCCESS,
     * false gives PERMANENT_ERROR, an XdrException passes its own `resultCode`, and an unlisted
     * type falls back to TEMPORARY_ERROR.
     */
    private fun getErrorAck(t: Throwable) =
        when (t) {
            is SkipRecordException -> when (t.considerSuccessful) {
                true -> XdrAck.SUCCESS
                false -> XdrAck.PERMANENT_ERROR
            }
            is ParseException -> XdrAck.BAD_REQUEST
            is ContentHandlerException -> XdrAck.TEMPORARY_ERROR
            is XdrException -> XdrAck(t.resultCode)
            else -> XdrAck.TEMPORARY_ERROR
        }

    companion object {
        internal val log = KotlinLogging.logger { }
    }
}
